/*
 * Maps a list index to the content type of that entry in items.
 */
package com.almerix.tv.screens

internal class TvLiveSportsContentTypeLookup(
    private val contentType: (match: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
