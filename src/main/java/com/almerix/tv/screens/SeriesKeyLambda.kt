/*
 * Indexes into items and hands that element to key, returning its result.
 */
package com.almerix.tv.screens

class SeriesKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
