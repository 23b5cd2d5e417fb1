/*
 * Builds an index's key from the season at that position in items.
 */
package com.almerix.tv.screens

internal class SeasonItemsKey(
    private val key: (Int) -> Any,
    private val items: List<Int>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
