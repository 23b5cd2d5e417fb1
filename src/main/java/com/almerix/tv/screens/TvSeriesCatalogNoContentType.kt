/*
 * A content-type function that ignores its item and always returns null.
 */
package com.almerix.tv.screens

object TvSeriesCatalogNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
