/*
 * Loads the sports matches once per visit through fetchSportsHub and shows a spinner until they
 * arrive. It then lays the matches out in an adaptive grid that a row of sport chips filters.
 * Between the chips and the grid sits a strip of channels picked from the view model's channel
 * list by keywords in their name or category. The sport choice is a MutableState shared with
 * SportChipItemContent. Channel and match cards come from remembered holders,
 * TvLiveSportsChannelItem and TvLiveSportsMatchItem, which the lazy lists call per index.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LiveChannel
import com.example.data.StreamingViewModel
import com.almerix.tv.focus.TvTokens

/**
 * Live sports hub: sport chips, the strip of sports channels and the match cards from the
 * gateway's sports feed. A match plays its first channel and passes all its channels on.
 */
@Composable
fun TvLiveSportsScreen(
    viewModel: StreamingViewModel,
    onChannelSelected: (LiveChannel, List<LiveChannel>) -> Unit,
    modifier: Modifier = Modifier
) {
    // This is kept as the State object rather than its value, because TvLiveSportsMatchItem
    // receives the State itself.
    val allChannels = viewModel.channelsList.collectAsState()
    var matches by remember { mutableStateOf<List<TvSportsMatch>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // Fetched once per visit; grid keys are match ids, so each id is kept once.
    LaunchedEffect(Unit) {
        // Loading is cleared only after the fetched list is stored, so the spinner never gives way
        // to a momentary empty message.
        matches = fetchSportsHub(viewModel).distinctBy { it.id }
        isLoading = false
    }
    val sports = remember(matches) {
        // Chips are built from exact sport strings, while the filter below ignores case. For
        // example, sport types ["Cricket", "cricket", "Football"] give chips All, Cricket, cricket
        // and Football, and either cricket chip shows both cricket matches.
        listOf("All") + matches.map { it.sportType }.filter { it.isNotBlank() }.distinct()
    }
    val selectedSport = remember { mutableStateOf("All") }
    // "All" is compared exactly and skips filtering. Any other chip keeps matches whose sport type
    // equals it, ignoring case.
    val filteredMatches = remember(matches, selectedSport.value) {
        if (selectedSport.value == "All") matches
        else matches.filter { it.sportType.equals(selectedSport.value, ignoreCase = true) }
    }
    // The same rule as the home screen's sports row.
    val sportsChannelsStrip = remember(allChannels.value) {
        // A channel qualifies on any one keyword, ignoring case. For example, a channel named
        // "Willow HD" in category "Entertainment" is included. Ids are de-duplicated first because
        // the strip keys its items by id.
        allChannels.value.distinctBy { it.id }.filter {
            it.category.contains("sport", ignoreCase = true) ||
                it.name.contains("sport", ignoreCase = true) ||
                it.name.contains("willow", ignoreCase = true) ||
                it.name.contains("cricket", ignoreCase = true) ||
                it.name.contains("bein", ignoreCase = true)
        }
    }
    // The holder is rebuilt only when the chip list changes. Selection changes flow through the
    // shared state object.
    val sportChip = remember(sports) { SportChipItemContent(sports, selectedSport) }
    // The channel holder is rebuilt only when the strip or the callback changes.
    val channelItem = remember(sportsChannelsStrip, onChannelSelected) {
        TvLiveSportsChannelItem(sportsChannelsStrip, onChannelSelected, sportsChannelsStrip)
    }
    // The match holder is rebuilt with each new filtered list, so the index it is called with
    // always points into the same list the grid counts.
    val matchItem = remember(filteredMatches, onChannelSelected) {
        TvLiveSportsMatchItem(filteredMatches, viewModel, allChannels, onChannelSelected)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Live Sports", color = TvTokens.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(text = "Live, upcoming and recent matches", color = TvTokens.textMuted, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(14.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each chip is keyed by its sport string, which the distinct call above keeps unique
            // among the sport types.
            items(count = sports.size, key = ItemKeyLookup({ it }, sports)) { index ->
                with(sportChip) { Item(index) }
            }
        }
        // When no channel matches the keywords, both the strip and its spacer are left out.
        if (sportsChannelsStrip.isNotEmpty()) {
            Spacer(modifier = Modifier.height(14.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(
                    count = sportsChannelsStrip.size,
                    key = TvLiveSportsKeyLookup({ (it as LiveChannel).id }, sportsChannelsStrip),
                    contentType = TvLiveSportsContentTypeLookup(TvLiveSportsNullKey, sportsChannelsStrip)
                ) { index -> channelItem(this, index) }
            }
        }
        Spacer(modifier = Modifier.height(18.dp))
        // Loading is checked first, so "No matches right now" appears only after the fetch has
        // finished.
        when {
            isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = TvTokens.PrimaryRed)
                    Text(text = "Loading matches...", color = TvTokens.textMuted, fontSize = 14.sp)
                }
            }
            filteredMatches.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "No matches right now", color = TvTokens.textMuted, fontSize = 14.sp)
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(300.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Adaptive(300.dp) fits as many columns of at least 300 dp as the width allows. At
                // 1000 dp with 16 dp spacing that is (1000 + 16) / (300 + 16), or 3 columns. Every
                // match spans one cell.
                items(
                    count = filteredMatches.size,
                    key = TvLiveSportsKeyLookup({ (it as TvSportsMatch).id }, filteredMatches),
                    span = TvLiveSportsSpanLookup({ GridItemSpan(1) }, filteredMatches),
                    contentType = TvLiveSportsContentTypeLookup(TvLiveSportsNullKey, filteredMatches)
                ) { index -> matchItem(this, index) }
            }
        }
    }
}
