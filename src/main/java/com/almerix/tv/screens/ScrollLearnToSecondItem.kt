package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * animateScrollToItem takes a zero-based index, so 1 scrolls to the second entry.
 */
internal suspend fun scrollLearnToSecondItem(learnScrollState: LazyListState) =
    learnScrollState.animateScrollToItem(1)
