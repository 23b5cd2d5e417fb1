/*
 * Turns an index into the key that key computes for items[index].
 */
package com.almerix.tv.screens

class MovieKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
