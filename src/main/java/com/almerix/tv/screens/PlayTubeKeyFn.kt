/*
 * Turns a list index into a key by applying the key function to that item.
 */
package com.almerix.tv.screens

class PlayTubeKeyFn(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any {
        return key(items[idx])
    }
}
