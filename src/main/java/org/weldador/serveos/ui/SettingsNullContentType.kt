package org.weldador.serveos.ui

// Default content type for list items: always null.
object SettingsNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item shares one null type.
     */
    override fun invoke(item: Any?): Any? = null
}
