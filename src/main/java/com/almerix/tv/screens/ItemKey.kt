/*
 * Turns a per-item key lambda into an index-based key lookup over items.
 */
package com.almerix.tv.screens

class ItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
