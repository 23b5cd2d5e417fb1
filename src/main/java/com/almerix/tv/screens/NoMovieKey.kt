package com.almerix.tv.screens

import kotlin.jvm.internal.Lambda

object NoMovieKey : Lambda<Any?>(1),
    Function1<Any?, Any?> {
    /**
     * Always returns null, whatever the argument, so no per-item key.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
