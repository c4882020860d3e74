/*
 * Maps a list index to the content type of that item.
 */
package org.weldador.serveos.store

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
