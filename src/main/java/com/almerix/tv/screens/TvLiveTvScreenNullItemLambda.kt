/*
 * Ignores its argument and returns null for every item.
 */
package com.almerix.tv.screens

object TvLiveTvScreenNullItemLambda : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
