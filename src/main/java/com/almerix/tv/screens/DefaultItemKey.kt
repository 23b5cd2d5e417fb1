/*
 * Key function that returns null for every item, whatever its value.
 */
package com.almerix.tv.screens

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
