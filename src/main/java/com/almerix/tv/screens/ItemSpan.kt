/*
 * Adapts a per-item span lambda to the scope-plus-index form that lazy grid spans take.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpan(
    private val span: (
        LazyGridItemSpanScope.(item: Any?) -> GridItemSpan
    ),
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Calls span with scope as receiver, so it can read grid values such as maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        scope.span(items[index])
}
