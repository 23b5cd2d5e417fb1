/*
 * Maps an index to its season, then to that season's content type.
 */
package com.almerix.tv.screens

internal class SeasonItemsContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
