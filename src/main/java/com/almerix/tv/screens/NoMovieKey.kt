/*
 * A key function that returns null for every item.
 */
package com.almerix.tv.screens

object NoMovieKey :
    Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
