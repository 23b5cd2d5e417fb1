package com.almerix.tv.screens

// Default item type lambda: yields no value for any item.
object NullItemKeyOne : (Any) -> Nothing? {
    /**
     * Ignores its argument; the result is always null for any item.
     */
    public override operator fun invoke(index: Any): Nothing? = null
}
