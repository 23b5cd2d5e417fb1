/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.almerix.tv.screens

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
