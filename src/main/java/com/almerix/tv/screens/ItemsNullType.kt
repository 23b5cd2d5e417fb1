/*
 * Acts as a content-type function that returns null for every item it is given.
 */
package com.almerix.tv.screens

object ItemsNullType : (Any) -> Any? {
    override fun invoke(it: Any): Any? {
        return null
    }
}
