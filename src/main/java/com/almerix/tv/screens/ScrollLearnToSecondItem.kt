package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * animateScrollToItem takes a zero-based index, so 2 scrolls to the third entry.
 */
internal suspend fun scrollLearnToSecondItem(learnScrollState: LazyListState) =
    learnScrollState.animateScrollToItem(2)
