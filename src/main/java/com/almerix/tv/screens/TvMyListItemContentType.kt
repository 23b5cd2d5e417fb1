/*
 * Adapts a per-item content-type function so a lazy list can call it by index: it returns the type
 * of items[index].
 */
package com.almerix.tv.screens

internal class TvMyListItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
