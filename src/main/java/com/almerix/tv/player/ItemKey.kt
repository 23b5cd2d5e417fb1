/*
 * Resolves a list index to its channel's key; an index outside items throws.
 */
package com.almerix.tv.player

import com.example.data.LiveChannel

class ItemKey(
    private val key: (LiveChannel) -> Any,
    private val items: List<LiveChannel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
