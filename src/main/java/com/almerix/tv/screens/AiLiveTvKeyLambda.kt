/*
 * Adapts a per-item key function to index-based lookup by list position.
 */
package com.almerix.tv.screens

private class AiLiveTvKeyLambda(
  private val key: kotlin.Function1<Any, Any>,
  private val items: kotlin.collections.List<Any>,
) : Function1<Int, Any> {
  override fun invoke(index: Int) = key(items[index])
}
