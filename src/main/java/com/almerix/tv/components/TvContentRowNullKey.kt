/*
 * An item function that returns null for every item given.
 */
package com.almerix.tv.components

internal object TvContentRowNullKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
