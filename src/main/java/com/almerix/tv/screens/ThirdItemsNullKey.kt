package com.almerix.tv.screens

// Default item key: no explicit key for any item.
object ThirdItemsNullKey : (Any?) -> Nothing? {
    /**
     * With a null key, each item is identified by its position, so reordering items moves their
     * state.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
