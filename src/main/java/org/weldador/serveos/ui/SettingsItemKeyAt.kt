/*
 * Returns the key computed for the item at a list index.
 */
package org.weldador.serveos.ui

class SettingsItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
