/*
 * A named group of apps, holding their app keys in list order.
 */
package org.weldador.serveos.data

data class Folder(
    val id: String,
    val name: String,
    val items: List<String>,       // app keys
)
