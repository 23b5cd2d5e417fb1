/*
 * Maps every item to null, so it never supplies an explicit key.
 */
package com.almerix.tv.player

object ItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
