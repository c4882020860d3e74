/*
 * Describes one companion service. A non-null pkg lets it be launched directly, and logo is an
 * optional drawable resource.
 */
package org.weldador.serveos.integrations

import androidx.annotation.DrawableRes

data class ServeService(
    val id: String,
    val name: String,
    val desc: String,
    val glyph: String,
    val pkg: String?,
    val url: String?,
    val color: Long,
    val apiEndpoint: String? = null,
    @DrawableRes val logo: Int? = null,
)
