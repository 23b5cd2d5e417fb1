/*
 * Turns an item-based key function into an index-based one through items[index].
 */
package com.almerix.tv.screens

class TvLiveTvScreenItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
