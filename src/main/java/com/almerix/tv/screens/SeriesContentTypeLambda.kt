/*
 * Gives the content type for a position by passing items[index] to contentType.
 */
package com.almerix.tv.screens

class SeriesContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
