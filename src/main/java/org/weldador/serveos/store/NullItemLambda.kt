package org.weldador.serveos.store

// Default content type for list items: every item has none.
object NullItemLambda : Function1<Any?, Any?> {
	/**
	 * Ignores the item, even null, so every item shares one type.
	 */
	override fun invoke(item: Any?): Any? {
		return null
	}
}
