/*
 * Draws a section header and a horizontally scrolling list of caller-drawn items. The header's
 * title takes the free width so the focusable "View all" stays at the right edge. The list's items
 * are built by index from a wrapper around the caller's lambda. Both the title and the first item
 * start at the same safe horizontal margin.
 */
package com.almerix.tv.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

/**
 * A titled horizontal row: the title with a focusable "View all" on its right, then the items in
 * a LazyRow, each drawn by [itemContent]. Items carry no key (identified by position) and a null
 * content type.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : Any> TvContentRow(
    title: String,
    items: List<T>,
    onViewAllClick: () -> Unit,
    modifier: Modifier = Modifier,
    itemContent: @Composable (T) -> Unit
) {
    // The lambda casts each element back to T, which is why UNCHECKED_CAST is suppressed on the
    // function.
    val rowContent = TvContentRowItemContent(items) { item -> itemContent(item as T) }
    // Vertical padding of 8 dp separates one row from the next when rows are stacked.
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // The header uses the safe margin as fixed padding, so it never scrolls with the items.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = TvTokens.SafeMarginHorizontal),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title the width left after "View all", so a long title ends in
            // an ellipsis instead of pushing the link off screen.
            Text(
                text = title,
                color = TvTokens.TextPrimary,
                fontSize = TvTokens.FontSectionTitle,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // tvFocusable is applied before the padding, so the focus pill covers the padded area
            // and not just the glyphs.
            Text(
                text = "View all",
                color = TvTokens.TextSecondary,
                fontSize = TvTokens.FontCaption,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .tvFocusable(shape = RoundedCornerShape(TvTokens.RadiusPill), onClick = onViewAllClick)
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            )
        }
        // The safe margin is content padding rather than outer padding. The first item lines up
        // with the title, yet scrolled items can still move into the margin.
        LazyRow(
            contentPadding = PaddingValues(horizontal = TvTokens.SafeMarginHorizontal, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(TvTokens.SpaceSm)
        ) {
            // count is the list size, so an empty list shows the header over an empty row. Each
            // index is passed to rowContent with this item scope as its receiver.
            items(
                count = items.size,
                contentType = TvContentRowContentTypeAt(TvContentRowNullKey, items)
            ) { index -> rowContent(this, index) }
        }
    }
}
