package com.almerix.tv.screens

// Default item type lambda: yields no value for any item.
object NullItemKeyOne : (Any) -> Nothing? {
    /**
     * Ignores its argument; the result is always null for any item.
     */
    override fun invoke(item: Any): Nothing? = null
}
