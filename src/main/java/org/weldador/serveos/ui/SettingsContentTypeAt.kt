/*
 * Returns the content type computed for the item at a list index.
 */
package org.weldador.serveos.ui

class SettingsContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
