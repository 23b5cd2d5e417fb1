/*
 * Maps a list index to its item's content type through the given function.
 */
package com.almerix.tv.screens

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? {
        return contentType.invoke(items[it])
    }
}
