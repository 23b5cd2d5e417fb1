package com.almerix.tv.screens

/**
 * Every item gets the same null content type, so all items count as one type.
 */
class LazyItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Content type is always null; the lookup still checks the index.
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
