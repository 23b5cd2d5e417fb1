/*
 * Looks up the item at an index and returns its content type from the supplied function.
 */
package com.almerix.tv.components

internal class TvContentRowContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
