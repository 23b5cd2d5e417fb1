/*
 * Content-type function that returns null for every item it receives.
 */
package com.almerix.tv.screens

internal object AiPlayTubeNullContentType : Function1<Any?, Nothing?> {

  override operator fun invoke(item: Any?): Nothing? = null
}
