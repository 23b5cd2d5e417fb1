/*
 * Builds a lazy list item's key from its index and item.
 */
package com.almerix.tv.screens

class LazyItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
