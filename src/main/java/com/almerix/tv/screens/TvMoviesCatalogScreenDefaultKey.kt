/*
 * Key function that returns null for any item it receives.
 */
package com.almerix.tv.screens

object TvMoviesCatalogScreenDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) =
        null
}
