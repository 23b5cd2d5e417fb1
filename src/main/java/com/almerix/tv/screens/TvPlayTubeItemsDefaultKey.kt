/*
 * A key function that ignores its item and always returns null.
 */
package com.almerix.tv.screens

internal object TvPlayTubeItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
