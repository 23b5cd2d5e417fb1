/*
 * Looks up items[index] and returns whatever contentType yields for that element, null included.
 */
package com.almerix.tv.screens

class PlayTubeContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
