package com.almerix.tv.screens

// Default item type lambda: yields no value for any item.
object NullItemKeyTwo : (Any) -> Nothing? {
    /**
     * The argument is unused; every call yields null.
     */
    override fun invoke(item: Any): Nothing? = null
}
