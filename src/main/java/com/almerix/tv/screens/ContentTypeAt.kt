/*
 * Maps a list index to the content type of the item stored there.
 */
package com.almerix.tv.screens

class ContentTypeAt(
    val contentType: (item: Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
