/*
 * Ignores its argument and yields null as a Void? for every item.
 */
package com.almerix.tv.screens

object PlayTubeNoKeyLambda :
    Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
