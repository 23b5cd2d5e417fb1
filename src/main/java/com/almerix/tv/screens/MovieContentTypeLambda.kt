package com.almerix.tv.screens

import kotlin.jvm.internal.Lambda

/**
 * Maps a list index to the content type of items[index]; an index outside items throws.
 */
class MovieContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
