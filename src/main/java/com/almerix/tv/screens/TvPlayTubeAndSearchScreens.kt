/*
 * Renders three TV screens from shared `StreamingViewModel` state. The first is a PlayTube video
 * browser filtered by category chips. The second is a My List grid fed from the watchlist in
 * `LocalWatchContext`. The third is a search screen that matches one query against local movies,
 * series, live channels and videos, and merges in catalog hits from a debounced cloud search. Each
 * screen collects StateFlows with `collectAsState` and derives its filtered lists in `remember`
 * blocks keyed on the query or category and the source lists. Those lists go to lazy rows and
 * grids whose key, span, content-type and item-content lambdas come from helper factories. The
 * PlayTube and My List screens put a centered message in place of the grid when their list is
 * empty.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LiveChannel
import com.example.data.Movie
import com.example.data.PlayTubeVideo
import com.example.data.Series
import com.example.data.StreamingViewModel
import com.example.data.LocalWatchContext
import com.almerix.tv.focus.TvTokens
import kotlinx.coroutines.delay

@Composable
fun TvPlayTubeScreen(
    viewModel: StreamingViewModel,
    onVideoSelect: (PlayTubeVideo) -> Unit,
    modifier: Modifier = Modifier
) {
    // Collected from the view model's StateFlow, so a newly loaded list recomposes the screen. The
    // list drives both the one-time load check and the category filter.
    val videos by viewModel.youtubeHomeVideos.collectAsState()
    
    val selectedCategoryState = remember { mutableStateOf("All") }
    val selectedCategory by selectedCategoryState
    
    // Keyed on `Unit`, so this runs once each time the screen enters composition. It loads only if
    // the list is empty at that moment, so returning with cached videos does not reload. An empty
    // load is not retried until the screen leaves and re-enters composition.
    LaunchedEffect(Unit) {
        if (videos.isEmpty()) {
            viewModel.loadYouTubeSourcesFromSupabase()
        }
    }
    
    // These labels are both the chip text and the filter substrings. "All" must match the initial
    // state value and the literal checked in the filter below, or nothing would bypass filtering.
    val categories = listOf("All", "Trending", "Music", "Entertainment", "Technology", "Education")
    
    // "All" skips filtering. Other categories match by case-insensitive substring, so "Music" also
    // matches a category like "Music Videos". Grid keys are video ids, so each id is kept once.
    val filteredVideos = remember(selectedCategory, videos) {
        // `distinctBy` keeps the first occurrence of each id in the original order. For example,
        // ids [a, b, a, c] become [a, b, c].
        if (selectedCategory == "All") videos.distinctBy { it.id }
        else videos.filter { it.category.contains(selectedCategory, ignoreCase = true) }.distinctBy { it.id }
    }
    
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title
        Text(
            text = "PlayTube",
            color = TvTokens.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        
        Text(
            text = "Long-form creator videos and entertainment from the shared catalog",
            color = TvTokens.textMuted,
            fontSize = 13.sp
        )
        
        Spacer(modifier = Modifier.height(14.dp))
        
        // Category Filter Row
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The row iterates by index and reads the label from `categories`, so the chip order
            // is the list order.
            items(categories.size) { index ->
                val category = categories[index]
                // `remember(category)` keeps one click handler instance per chip label across
                // recompositions. The state object is the same instance for the screen's lifetime,
                // so it is not part of the key.
                TvFocusableCategoryButton(
                    text = category,
                    isSelected = selectedCategory == category,
                    onClick = remember(category) { TvPlayTubeCategoryClick(category, selectedCategoryState) }
                )
            }
        }
        
        Spacer(modifier = Modifier.height(18.dp))
        
        // Main grid
        if (filteredVideos.isEmpty()) {
            // Loading state while no videos have arrived; empty state for a category without videos
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The spinner follows the unfiltered list. A category filter that matches
                    // nothing therefore shows only text, for example "No Music videos yet", never
                    // the spinner.
                    if (videos.isEmpty()) CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = TvTokens.PrimaryRed
                    )
                    Text(
                        text = if (videos.isEmpty()) "Loading PlayTube videos..." else "No $selectedCategory videos yet",
                        color = TvTokens.textMuted,
                        fontSize = 14.sp
                    )
                }
            }
        } else {
            // Adaptive columns are at least 220dp wide, with as many as fit. For example, a 1000dp
            // width with 16dp spacing gives (1000+16)/(220+16) ≈ 4.3, so 4 columns. The 60dp
            // bottom padding lets the last row scroll clear of the screen edge.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(220.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The key lambda casts each element to `PlayTubeVideo` and uses its id, which
                // matches the id used for deduplication above. Key and content type are built over
                // `filteredVideos`, so they must receive the same list that `count` and the item
                // block index into.
                items(
                    count = filteredVideos.size,
                    key = TvPlayTubeItemKey({ (it as PlayTubeVideo).id }, filteredVideos),
                    contentType = TvPlayTubeItemContentType(TvPlayTubeItemsDefaultKey, filteredVideos)
                ) { index ->
                    val video = filteredVideos[index]
                    TvFocusableYouTubeCard(
                        video = video,
                        onClick = remember(onVideoSelect, video) { TvPlayTubeVideoSelect(onVideoSelect, video) }
                    )
                }
            }
        }
    }
}

@Composable
fun TvMyListScreen(
    viewModel: StreamingViewModel,
    onMovieClick: (Movie) -> Unit,
    modifier: Modifier = Modifier
) {
    // The watchlist comes from the composition local, not from the `viewModel` parameter. Whatever
    // provides `LocalWatchContext` is the owner of this list.
    val watchContext = LocalWatchContext.current
    val watchlist by watchContext.watchlist.collectAsState()
    // The item-content lambda is rebuilt only when the watchlist or the click callback changes.
    // The grid below calls it with its item scope and an index.
    val movieItem = remember(watchlist, onMovieClick) { TvMyListMovieItem(watchlist, onMovieClick) }
    
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "My List",
            color = TvTokens.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        
        // The count is the raw size of the watchlist list, the same list the grid renders.
        Text(
            text = "${watchlist.size} saved titles • Synced across Android, TV and Web",
            color = TvTokens.textMuted,
            fontSize = 13.sp
        )
        
        Spacer(modifier = Modifier.height(18.dp))
        
        if (watchlist.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Outlined.BookmarkBorder,
                        contentDescription = null,
                        tint = TvTokens.textMuted,
                        modifier = Modifier.size(54.dp)
                    )
                    Text(
                        text = "Your watchlist is empty",
                        color = TvTokens.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = "Save movies and series using the '+ My List' button",
                        color = TvTokens.textMuted,
                        fontSize = 13.sp
                    )
                }
            }
        } else {
            // Uses 140dp minimum columns for poster-sized tiles, narrower than the 220dp video
            // cards on the PlayTube screen.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Each item spans exactly one column and is keyed by `Movie.id`. The `as Movie`
                // cast assumes every watchlist entry is a `Movie`.
                items(
                    count = watchlist.size,
                    key = TvMyListItemKey({ (it as Movie).id }, watchlist),
                    span = TvMyListItemSpan({ _, _ -> GridItemSpan(1) }, watchlist),
                    contentType = TvMyListItemContentType(TvMyListItemsDefaultKey, watchlist)
                ) { index -> movieItem(this, index) }
            }
        }
    }
}

@Composable
fun TvSearchScreen(
    viewModel: StreamingViewModel,
    onMovieClick: (Movie) -> Unit,
    onSeriesClick: ((Series) -> Unit)? = null,
    onLiveChannelClick: ((LiveChannel) -> Unit)? = null,
    onVideoClick: ((PlayTubeVideo) -> Unit)? = null,
    modifier: Modifier = Modifier,
    query: String = ""
) {
    // `remember(query)` resets the text whenever the caller passes a different `query`. Otherwise,
    // local edits survive recomposition. The state object itself is shared with the chip row
    // through `SearchItemContent`.
    val localQueryState = remember(query) { mutableStateOf(query) }
    var localQuery by localQueryState
    val movies by viewModel.moviesList.collectAsState()
    val series by viewModel.seriesList.collectAsState()
    val channels by viewModel.channelsList.collectAsState()
    val youtubeVideos by viewModel.youtubeHomeVideos.collectAsState()
    val cloudMovies by viewModel.cloudSearchResults.collectAsState()
    val isCloudSearching by viewModel.isCloudSearching.collectAsState()

    // Keyed on the query, so each edit cancels the running effect, including its `delay`. The
    // cloud search therefore fires only after 350 ms without a change. For example, typing "dune"
    // quickly searches only "dune". A trimmed query shorter than 2 characters, such as " a ",
    // never triggers a search.
    LaunchedEffect(localQuery) {
        val q = localQuery.trim()
        if (q.length >= 2) {
            delay(350)
            viewModel.searchCloudDownloader(q)
        }
    }

    // Matches name, category or current programme case-insensitively. Results are deduped by id
    // before `take(10)`, so up to 10 distinct channels are kept. A blank or whitespace-only query
    // yields no channels.
    val filteredChannels = remember(localQuery, channels) {
        val q = localQuery.trim()
        if (q.isBlank()) emptyList()
        else channels.filter {
            it.name.contains(q, ignoreCase = true) ||
                it.category.contains(q, ignoreCase = true) ||
                it.currentProgram.contains(q, ignoreCase = true)
        }.distinctBy { it.id }.take(10)
    }

    // Series without an image URL are excluded even when the title or category matches.
    val filteredSeries = remember(localQuery, series) {
        val q = localQuery.trim()
        if (q.isBlank()) emptyList()
        else series.filter { s ->
            s.imgUrl.isNotBlank() && (
                s.title.contains(q, ignoreCase = true) ||
                    s.category.contains(q, ignoreCase = true)
                )
        }.distinctBy { it.id }.take(10)
    }

    // Videos match on title, channel name or category. As with the other sections, results are
    // deduped, capped at 10 and empty for a blank query.
    val filteredVideos = remember(localQuery, youtubeVideos) {
        val q = localQuery.trim()
        if (q.isBlank()) emptyList()
        else youtubeVideos.filter {
            it.title.contains(q, ignoreCase = true) ||
                it.channelName.contains(q, ignoreCase = true) ||
                it.category.contains(q, ignoreCase = true)
        }.distinctBy { it.id }.take(10)
    }

    // `cloudMovies` is a key here, so catalog hits arriving after the debounce recompute this list
    // without any new typing. Unlike the other sections, movie results are not capped at 10.
    val filteredMovies = remember(localQuery, movies, cloudMovies) {
        val q = localQuery.trim()
        if (q.isBlank()) emptyList()
        else {
            // Local movies need a poster and a match on title, category or any cast member.
            val localResults = movies.filter { it.imgUrl.isNotBlank() }.filter { m ->
                m.title.contains(q, ignoreCase = true) ||
                    m.category.contains(q, ignoreCase = true) ||
                    m.cast.any { it.contains(q, ignoreCase = true) }
            }
            // Catalog entries without a poster are dropped, as local movies are. Blank or
            // unparsable fields get fixed fallbacks. For example, year "2019" becomes 2019, while
            // "" or "n/a" becomes 2024, and a blank genre becomes "Cinema".
            // A query too short for the catalog search leaves the earlier search's results out.
            val catalogResults = cloudMovies.filter { q.length >= 2 && it.posterUrl.isNotBlank() }.map { cloudItem ->
                Movie(
                    id = "mb_${cloudItem.id}",
                    title = cloudItem.title,
                    imgUrl = cloudItem.posterUrl,
                    dominantColorHex = Color(0xFFE50914),
                    category = cloudItem.genre.ifBlank { "Cinema" },
                    rating = 4.8f,
                    duration = cloudItem.durationFormatted.ifBlank { "1h 45m" },
                    releaseYear = cloudItem.year.toIntOrNull() ?: 2024,
                    synopsis = "SwapnoFlix Global Release: ${cloudItem.title}",
                    cast = emptyList(),
                    streamUrl = "/api/external/downloads?subject_id=${cloudItem.id}"
                )
            }
            (localResults + catalogResults).distinctBy { it.id }
        }
    }

    // These labels are passed together with the query state to `SearchItemContent`. The chip row
    // keys items by the label itself, so the labels must stay unique.
    val categories = listOf("T Sports", "Cricket", "Action", "Dune", "Batman", "John Wick", "Bangla", "News")
    // A section appears only when it has matches and its click callback was supplied. A null
    // callback hides the section even when results exist. Movies have no such check because
    // `onMovieClick` is required.
    val showChannels = filteredChannels.isNotEmpty() && onLiveChannelClick != null
    val showSeries = filteredSeries.isNotEmpty() && onSeriesClick != null
    val showVideos = filteredVideos.isNotEmpty() && onVideoClick != null

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Search SwapnoFlix",
            color = TvTokens.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(14.dp))

        // Each edit writes `localQuery`. That restarts the debounce effect and invalidates every
        // `remember` block keyed on the query.
        OutlinedTextField(
            value = localQuery,
            onValueChange = { localQuery = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(
                    text = "Search movies, series, channels and videos",
                    color = TvTokens.textMuted
                )
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    tint = TvTokens.textMuted
                )
            },
            trailingIcon = {
                // Clear button only while there is text to clear
                if (localQuery.isNotBlank()) {
                    // Clearing sets an empty query, so every filtered list becomes empty. The
                    // relaunched effect does nothing because the length is below 2.
                    IconButton(onClick = { localQuery = "" }) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            tint = TvTokens.textMuted
                        )
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TvTokens.textPrimary,
                unfocusedTextColor = TvTokens.textPrimary,
                focusedContainerColor = TvTokens.surface,
                unfocusedContainerColor = TvTokens.surface,
                cursorColor = TvTokens.PrimaryRed,
                focusedBorderColor = TvTokens.PrimaryRed,
                unfocusedBorderColor = TvTokens.BorderSubtle
            )
        )

        Spacer(Modifier.height(12.dp))

        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The chip content lambda is built inside the row's content block and receives both
            // the labels and the query state.
            val chip = SearchItemContent(categories, localQueryState)
            items(
                count = categories.size,
                key = SearchItemsKey({ it as Any }, categories),
                contentType = SearchItemsContentType(SearchItemsNullKey, categories)
            ) { idx -> chip(this, idx) }
        }

        Spacer(Modifier.height(16.dp))

        // Repeating the null check lets the compiler smart-cast `onLiveChannelClick` to non-null
        // for `ChannelItemContent`. `showChannels` alone does not give that cast.
        if (showChannels && onLiveChannelClick != null) {
            Text(
                text = "Live TV & Sports Channels (${filteredChannels.size})",
                color = TvTokens.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Item content is built from the same `filteredChannels` list that supplies the
                // count and keys, so indices line up.
                val channelItem = ChannelItemContent(filteredChannels, onLiveChannelClick)
                items(
                    count = filteredChannels.size,
                    key = ChannelItemsKey({ (it as LiveChannel).id }, filteredChannels),
                    contentType = ChannelItemsContentType(ChannelItemsNullKey, filteredChannels)
                ) { idx -> channelItem(this, idx) }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Uses the same smart-cast pattern as the channel section, here for `onSeriesClick`.
        if (showSeries && onSeriesClick != null) {
            Text(
                text = "TV Series (${filteredSeries.size})",
                color = TvTokens.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Item content, keys and content types all index into `filteredSeries`.
                val seriesItem = SeriesItemContent(filteredSeries, onSeriesClick)
                items(
                    count = filteredSeries.size,
                    key = SeriesKeyLambda({ (it as Series).id }, filteredSeries),
                    contentType = SeriesContentTypeLambda(ThirdItemsNullKey, filteredSeries)
                ) { idx -> seriesItem(this, idx) }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Uses the same smart-cast pattern, here for `onVideoClick`.
        if (showVideos && onVideoClick != null) {
            Text(
                text = "PlayTube Videos (${filteredVideos.size})",
                color = TvTokens.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Item content, keys and content types all index into `filteredVideos`.
                val videoItem = PlayTubeItemContent(filteredVideos, onVideoClick)
                items(
                    count = filteredVideos.size,
                    key = PlayTubeKeyLambda({ (it as PlayTubeVideo).id }, filteredVideos),
                    contentType = PlayTubeContentTypeLambda(PlayTubeNoKeyLambda, filteredVideos)
                ) { idx -> videoItem(this, idx) }
            }
            Spacer(Modifier.height(14.dp))
        }

        // The movie grid fills the space left below any sections shown above it. It is the only
        // vertically scrolling result area on this screen.
        if (filteredMovies.isNotEmpty()) {
            Text(
                text = "Movies & Catalog Results (${filteredMovies.size})",
                color = TvTokens.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))

            LazyVerticalGrid(
                columns = GridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The content lambda receives `onMovieClick` directly, since that callback is
                // never null.
                val movieItem = MovieItemContent(filteredMovies, onMovieClick)
                // Keyed by `Movie.id`. The `distinctBy` in `filteredMovies` keeps those keys
                // unique, including catalog ids, which carry the "mb_" prefix.
                items(
                    count = filteredMovies.size,
                    key = MovieKeyLambda({ (it as Movie).id }, filteredMovies),
                    span = MovieSpanLambda({ _, _ -> GridItemSpan(1) }, filteredMovies),
                    contentType = MovieContentTypeLambda(MovieNoKeyLambda, filteredMovies)
                ) { index -> movieItem(this, index) }
            }
        } else if (localQuery.isNotBlank() && !showChannels && !showSeries && !showVideos) {
            // This state appears only when the query is non-blank and no result section is shown.
            // While a cloud search is running it shows a progress message instead of "no results",
            // because catalog hits may still arrive.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // `isCloudSearching` is read from the view model. A one-character query starts no
                // search here, so for such a query the text depends on that flag's current value.
                Text(
                    text = if (isCloudSearching) "Searching SwapnoFlix catalog..." else "No results found for '$localQuery'",
                    color = TvTokens.textMuted,
                    fontSize = 15.sp
                )
            }
        }
    }
}
