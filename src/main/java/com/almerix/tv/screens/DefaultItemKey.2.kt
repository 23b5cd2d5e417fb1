package com.almerix.tv.screens

/**
 * Returns null for every item, which lazy layouts treat as keying by position.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
