package com.almerix.tv.screens

import kotlin.jvm.internal.Lambda

/**
 * Always returns null, whatever item it is given.
 */
object PlayTubeNoKeyLambda : Lambda<Void?>(1),
    Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
