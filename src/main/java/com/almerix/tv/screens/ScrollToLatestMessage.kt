/*
 * Animates the chat list to the last message's index, size - 1. With no messages it does nothing,
 * because the index would be -1.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.example.data.AiMessage

internal suspend fun scrollToLatestMessage(
    chatScrollState: LazyListState,
    messages: State<List<AiMessage>>,
) {
    if (messages.value.isNotEmpty()) {
        chatScrollState.animateScrollToItem(messages.value.size - 1)
    }
}
