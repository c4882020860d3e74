/*
 * A content-type function that returns null for every item.
 */
package org.weldador.serveos.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
