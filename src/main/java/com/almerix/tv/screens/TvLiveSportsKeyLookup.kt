/*
 * Maps a list index to the key of that entry in items.
 */
package com.almerix.tv.screens

internal class TvLiveSportsKeyLookup(
    private val key: (match: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
