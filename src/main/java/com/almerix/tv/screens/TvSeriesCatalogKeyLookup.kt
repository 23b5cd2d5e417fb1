/*
 * Resolves a list index to its key through key(items[index]).
 */
package com.almerix.tv.screens

class TvSeriesCatalogKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
