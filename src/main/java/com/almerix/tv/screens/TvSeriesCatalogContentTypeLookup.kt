/*
 * Adapts an item-based contentType function to an index, returning contentType(items[index]).
 */
package com.almerix.tv.screens

class TvSeriesCatalogContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
