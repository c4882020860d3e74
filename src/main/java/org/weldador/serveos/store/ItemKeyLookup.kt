/*
 * Maps a list index to the key of that item.
 */
package org.weldador.serveos.store

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
