/*
 * Lets an index-based item callback render a row item by looking up the item at that index and
 * passing it to the stored composable.
 */
package com.almerix.tv.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TvContentRowItemContent(
    private val items: List<Any>,
    private val itemContent: @Composable (Any) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        itemContent(items[index])
    }
}
