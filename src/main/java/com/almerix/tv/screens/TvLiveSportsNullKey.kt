/*
 * Key function that returns null for every item, whatever its value.
 */
package com.almerix.tv.screens

internal object TvLiveSportsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
