/*
 * Maps a list index to the key computed from the item there.
 */
package com.almerix.tv.screens

class ItemKeyAt(
    val key: (item: Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
