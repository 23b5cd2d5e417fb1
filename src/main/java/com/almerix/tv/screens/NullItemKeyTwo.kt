package com.almerix.tv.screens

// Default item type lambda: yields no value for any item.
object NullItemKeyTwo : (Any) -> Nothing? {
    /**
     * The argument is unused; every call yields null.
     */
    public override operator fun invoke(index: Any): Nothing? = null
}
