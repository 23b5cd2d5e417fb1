/*
 * Maps a list index to a key by applying key to items[it]; an out-of-range index throws.
 */
package com.almerix.tv.screens

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any {
        return key.invoke(items[it])
    }
}
