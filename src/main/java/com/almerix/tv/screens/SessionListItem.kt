/*
 * Draws one row of a TV session list: the session at index, a chat icon and its title on one line.
 * One interaction source is shared with tvFocusable, so focus drives both the background highlight
 * and the text colour. Clicking the row calls SwitchSessionAction with the engine and this
 * session. A row counts as active when its id matches activeSession, and active styling wins over
 * focus styling.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.AiConversationSession
import com.example.data.SwapnoAiEngine
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.focus.tvFocusable

@Composable
internal fun LazyItemScope.SessionListItem(
    items: List<AiConversationSession>,
    index: Int,
    aiEngine: SwapnoAiEngine,
    activeSession: State<AiConversationSession?>,
) {
    // index must be within items, or this throws.
    val session = items[index]
    // Compared by id, so a null active session gives false, and a different instance with the same
    // id still counts as active.
    val isActive = activeSession.value?.id == session.id
    // Remembered so one source lives across recompositions. tvFocusable reports focus into it, and
    // isFocused reads focus back from it.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Keyed on aiEngine and session, so the action is rebuilt only when one of them changes, as
    // when index now points at another session.
    val onClick = remember(aiEngine, session) { SwitchSessionAction(aiEngine, session) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .tvFocusable(
                source = interactionSource,
                shape = RoundedCornerShape(8.dp),
                scale = 1.03f,
                onClick = onClick,
            )
            // Active session is tinted red; a focused one gets a theme-dependent highlight
            .background(
                when {
                    // Checked first, so an active row keeps the red tint even while focused.
                    isActive -> TvTokens.PrimaryRed.copy(alpha = 0.25f)
                    isFocused -> Color(if (TvTokens.isLight) 0xFFE2E8F0 else 0xFF23273A)
                    else -> Color.Transparent
                },
                RoundedCornerShape(8.dp),
            )
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.ChatBubbleOutline,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = TvTokens.textMuted,
        )
        // The title is muted unless the row is active or focused, and long titles end in an
        // ellipsis.
        Text(
            text = session.title,
            color = if (!isActive && !isFocused) {
                TvTokens.textSecondary
            } else if (TvTokens.isLight) {
                Color(0xFF0F172A)
            } else {
                Color.White
            },
            fontSize = 11.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
