package com.almerix.tv.screens

/**
 * Gives every item the same null content type, so all items count as one kind for reuse.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
