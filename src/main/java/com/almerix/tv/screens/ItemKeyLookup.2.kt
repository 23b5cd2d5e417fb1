package com.almerix.tv.screens

/**
 * Turns a list index into that item's key; an index outside items throws.
 */
private class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
