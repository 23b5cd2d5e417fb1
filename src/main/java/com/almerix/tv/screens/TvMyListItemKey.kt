/*
 * Adapts a per-item key function so a lazy list can call it by index: it returns the key of
 * items[index].
 */
package com.almerix.tv.screens

internal class TvMyListItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
