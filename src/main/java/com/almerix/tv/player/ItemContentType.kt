/*
 * Adapts a per-channel content-type function to the index-based form a lazy list uses.
 */
package com.almerix.tv.player

import com.example.data.LiveChannel

class ItemContentType(
    private val contentType: (LiveChannel) -> Any?,
    private val items: List<LiveChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
