/*
 * Converts an index into contentType(items[index]); an out-of-range index throws.
 */
package com.almerix.tv.screens

class TvSeriesCatalogGridContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
