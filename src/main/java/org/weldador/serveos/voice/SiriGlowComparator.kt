/*
 * Orders pairs by their Float first value alone and ignores the payload.
 */
package org.weldador.serveos.voice

class SiriGlowComparator<T> : Comparator<Pair<Float, T>> {
    override fun compare(a: Pair<Float, T>, b: Pair<Float, T>): Int =
        compareValues(a.first, b.first)
}
