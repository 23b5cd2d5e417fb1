/*
 * Turns a per-item content-type lambda into an index-based lookup over items.
 */
package com.almerix.tv.screens

class ItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
