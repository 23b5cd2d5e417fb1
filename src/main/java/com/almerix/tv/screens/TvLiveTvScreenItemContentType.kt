/*
 * Adapts an item-based contentType function to index lookup by applying it to items[index].
 */
package com.almerix.tv.screens

class TvLiveTvScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
