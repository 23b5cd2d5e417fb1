/*
 * Resolves a list index to its item's content type using the supplied function.
 */
package com.almerix.tv.screens

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
