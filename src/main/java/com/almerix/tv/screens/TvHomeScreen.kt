/*
 * Renders the TV home screen as one vertical lazy list: a hero banner, a loading placeholder, and
 * a fixed sequence of content rows, followed by any server-defined priority sections. Catalog
 * flows from the view model are collected as state and then filtered, de-duplicated and
 * remembered, so that each row only re-filters when its source list changes. A one-time effect
 * starts the remote loads, and a second effect advances the hero carousel on a timer. The timer
 * and the banner's tab selection both write the same hero index. Card clicks go to the caller's
 * callbacks, and sports matches are first converted into a playable channel.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.LiveChannel
import com.example.data.LocalWatchContext
import com.example.data.Movie
import com.example.data.Series
import com.example.data.ShortSeries
import com.example.data.StreamingViewModel
import com.almerix.tv.components.TvChannelCard
import com.almerix.tv.components.TvContentRow
import com.almerix.tv.components.TvHeroBanner
import com.almerix.tv.components.TvMediaCard
import com.almerix.tv.focus.TvTokens
import kotlinx.coroutines.delay

/**
 * 10-foot home screen: rotating hero carousel, content rows and dynamic layout sections.
 */
@Composable
fun TvHomeScreen(
    viewModel: StreamingViewModel,
    onMovieSelect: (Movie) -> Unit,
    onSeriesSelect: (Series) -> Unit,
    onChannelSelect: (LiveChannel) -> Unit,
    onHeroWatchClick: (Movie) -> Unit,
    onViewAllClick: (String) -> Unit,
    onShortSeriesSelect: ((ShortSeries) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The layout may be null until loaded, so every read of it below falls back to an empty list.
    val dynamicLayout by viewModel.dynamicHomeLayout.collectAsState()
    val rawMovies by viewModel.moviesList.collectAsState()
    val movies = remember(rawMovies) {
        // A movie is kept only if it has a non-blank image and the adult-content check rejects its
        // title, category and synopsis joined by spaces. distinctBy then keeps the first entry
        // seen for each id.
        rawMovies.filter { item -> item.imgUrl.isNotBlank() && !viewModel.containsAdultContent(item.title + " " + item.category + " " + item.synopsis) }.distinctBy { it.id }
    }
    val rawSeries by viewModel.seriesList.collectAsState()
    // Series use the same rules as movies, so the series row never shows an imageless card.
    val series = remember(rawSeries) {
        rawSeries.filter { item -> item.imgUrl.isNotBlank() && !viewModel.containsAdultContent(item.title + " " + item.category + " " + item.synopsis) }.distinctBy { it.id }
    }
    val rawContinueWatching by viewModel.continueWatchingList.collectAsState()
    // Keyed on the filtered movies and series as well as the raw history, so entries reappear once
    // the catalog arrives and supplies a poster.
    val continueWatching = remember(rawContinueWatching, movies, series) {
        rawContinueWatching
            .filter { item ->
                val matchedMovie = movies.firstOrNull { it.id == item.mediaId || it.title.equals(item.title, ignoreCase = true) }
                // An entry matches a catalog item either by media id or by case-insensitive title.
                // For example, a history title "Dune" matches a movie titled "DUNE" even when the
                // ids differ.
                val matchedSeries = series.firstOrNull { it.id == item.mediaId || it.title.equals(item.title, ignoreCase = true) }
                // The poster comes from the entry's own image, then the matched movie's, then the
                // matched series'. Entries whose poster resolves to blank are dropped.
                val poster = item.imageUrl.ifBlank { matchedMovie?.imgUrl ?: matchedSeries?.imgUrl.orEmpty() }
                poster.isNotBlank()
            }
            .distinctBy { it.id }
    }
    // The watchlist lives in a composition local rather than the view model, and the hero banner
    // reads membership from it.
    val watchContext = LocalWatchContext.current
    val watchlist by watchContext.watchlist.collectAsState()

    // Sync layout, sports, courses and YouTube sources once per screen lifetime.
    LaunchedEffect(Unit) {
        // These loads run in this order each time the screen enters composition, because the
        // effect key never changes.
        viewModel.loadDynamicHomeLayout(forceRefresh = true)
        viewModel.fetchSportsMatches()
        viewModel.loadCoursesFromSupabase()
        viewModel.loadYouTubeSourcesFromSupabase()
        // Bootstrap the catalog only while it is still empty.
        if (movies.isEmpty()) {
            // The emptiness check sees the movies list as it was at first composition, so
            // returning to the screen with a populated catalog skips these two loads.
            viewModel.loadMoviesFromGateway(forceRefresh = true)
            viewModel.loadGatewayMediaCatalog()
        }
    }

    // This full channel list feeds the sports filter, the sports fallback channel and the popular
    // channels row.
    val channels by viewModel.channelsList.collectAsState() // All channels (sports, TV and others)

    // Collect live sports matches
    val liveMatches by viewModel.liveSportsMatches.collectAsState()

    // Filter sports channels (any channel categorized as Sports should be included assertively)
    val sportsChannels = remember(channels) {
        // The match is case-insensitive on the category containing "sport" or the name containing
        // any listed keyword. For example, a channel named "Sports HD" in category "News" is
        // included.
        channels.filter { 
            it.category.contains("sport", ignoreCase = true) ||
            it.name.contains("sport", ignoreCase = true) || 
            it.name.contains("willow", ignoreCase = true) || 
            it.name.contains("cricket", ignoreCase = true) ||
            it.name.contains("bein", ignoreCase = true)
        }
    }

    // Active carousel entries without adult content
    val carouselItems = remember(dynamicLayout) {
        // Only entries flagged active survive, and a missing layout or missing carousel gives an
        // empty list.
        dynamicLayout?.carousel?.filter {
            it.active && !viewModel.containsAdultContent(it.title + " " + it.category + " " + it.synopsis)
        } ?: emptyList()
    }
    // Shared by the rotation loop and the banner's tab callback, so a manual selection becomes the
    // point the timer continues from.
    var heroIndex by remember { mutableIntStateOf(0) }

    // Rotate carousel
    LaunchedEffect(carouselItems.size) {
        // With zero or one entry there is nothing to rotate. Because the effect is keyed on the
        // size, a size change cancels this loop and starts a new one without resetting the index.
        if (carouselItems.size <= 1) return@LaunchedEffect
        while (true) {
            delay(6500)
            // With three entries the index cycles 0, 1, 2, 0, advancing every 6.5 seconds.
            heroIndex = (heroIndex + 1) % carouselItems.size
        }
    }

    // Clamping covers an index left over from a longer carousel. For example, index 5 with three
    // entries shows entry 2.
    val activeIndex = if (carouselItems.isNotEmpty()) heroIndex.coerceIn(0, carouselItems.size - 1) else 0
    val heroItem = carouselItems.getOrNull(activeIndex)
    // Resolution order is the entry's embedded movie, then a catalog movie whose id equals the
    // entry's content_id or id, then a Movie built from the entry's own fields with defaults for
    // blank values. Because that last step always produces a movie when an entry exists, the first
    // catalog movie is used only when there is no carousel entry at all.
    val heroMovie = remember(heroItem, movies) {
        heroItem?.movie
            ?: movies.firstOrNull { it.id == heroItem?.content_id || it.id == heroItem?.id }
            ?: heroItem?.let { dbItem ->
                Movie(
                    id = dbItem.id.ifBlank { "hero_dynamic" },
                    title = dbItem.title,
                    imgUrl = dbItem.backdropUrl.ifBlank { dbItem.imageUrl },
                    dominantColorHex = Color(0xFFE50914),
                    category = dbItem.category.ifBlank { "Blockbuster" },
                    rating = dbItem.rating.toFloatOrNull() ?: 4.9f,
                    duration = dbItem.duration.ifBlank { "2h 15m" },
                    releaseYear = dbItem.releaseYear,
                    synopsis = dbItem.synopsis,
                    emptyList(),
                    streamUrl = dbItem.streamUrl
                )
            }
            ?: movies.firstOrNull()
    }
    // A blank backdrop falls back to the entry's image. Since ifBlank returns a non-null string,
    // the later fallbacks apply only when there is no carousel entry.
    val heroBackdrop = heroItem?.backdropUrl?.ifBlank { heroItem.imageUrl }
        ?: heroMovie?.imgUrl
        ?: ""

    // Suggest top rated movies if matches rating >= 4.5 or just take the first 6 as Top Picks
    val topRatedMovies = remember(movies) {
        // Ratings 4.8, 3.9 and 4.5 give a row of 4.8 and 4.5. If nothing reaches 4.5, the first
        // six movies are used instead.
        movies.filter { it.rating >= 4.5f }.ifEmpty { movies.take(6) }
    }

    // Movies that are not MovieBox or external-sourced entries
    val playableMovies = remember(movies) {
        // A movie is excluded if its id starts with "mb_", its stream URL contains "/external/",
        // or its category contains the marker word.
        movies.filter { m ->
            !m.id.startsWith("mb_") &&
                !m.streamUrl.contains("/external/") &&
                !m.category.contains("MovieBox", ignoreCase = true)
        }
    }

    // Common scroll state
    val listState = rememberLazyListState()

    // Each section is a single lazy item, and a section is added only when its data is non-empty,
    // so the on-screen order matches the order of the code below.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background),
        contentPadding = PaddingValues(bottom = 60.dp),
        state = listState
    ) {
        // 1. Rich Carousel Hero Banner featured on top from custom carousel/catalog
        if (heroMovie != null) {
            item {
                // Membership is checked by id against the watch context's list, and the toggle
                // goes to that same context.
                val inWatchlist = watchlist.any { it.id == heroMovie.id }
                // Ratings below 4.0 are shown as 4.0. The tab count is at least 1 so that a hero
                // taken from the catalog still shows one tab, and selecting a tab writes the
                // shared hero index.
                TvHeroBanner(
                    title = heroMovie.title,
                    imgUrl = heroBackdrop,
                    rating = heroMovie.rating.coerceAtLeast(4.0f),
                    year = heroMovie.releaseYear,
                    duration = heroMovie.duration,
                    genre = heroMovie.category,
                    ageRating = "16+",
                    badge = heroItem?.badge ?: "PREMIERE",
                    synopsis = heroMovie.synopsis,
                    onWatchClick = { onHeroWatchClick(heroMovie) },
                    onWatchlistToggle = { watchContext.toggleWatchlist(heroMovie) },
                    inWatchlist = inWatchlist,
                    activeCarouselIndex = activeIndex,
                    totalCarouselItems = carouselItems.size.coerceAtLeast(1),
                    onCarouselTabSelect = { heroIndex = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 12.dp)
                )
            }
        }

        // 2. Placeholder shimmers while loading
        if (heroMovie == null && movies.isEmpty() && series.isEmpty() && channels.isEmpty()) {
            // Shown only while the hero, movies, series and channels are all empty, so any one
            // source arriving replaces it.
            item {
                TvShimmerLoadingPlaceholder()
            }
        }

        // 3. Continue Watching
        if (continueWatching.isNotEmpty()) {
            item {
                // The row receives the already-filtered list, so every card here has a resolvable
                // poster.
                TvContentRow(
                    title = "Continue Watching",
                    items = continueWatching,
                    onViewAllClick = {
                        onViewAllClick("Continue Watching")
                    }
                ) { item ->
                    val movie = movies.firstOrNull { it.id == item.mediaId || it.title.equals(item.title, ignoreCase = true) }
                    // The initializer still reads the screen-level series list, because the new
                    // local name is not in scope on its own right-hand side.
                    val series = series.firstOrNull { it.id == item.mediaId || it.title.equals(item.title, ignoreCase = true) }
                    // When neither a movie nor a series matches, clicking the card does nothing.
                    val poster = item.imageUrl.ifBlank { movie?.imgUrl ?: series?.imgUrl.orEmpty() }
                    TvMediaCard(
                        title = item.title,
                        subtitle = item.subtitle.ifBlank { item.durationText },
                        imageUrl = poster,
                        isPinningActive = true,
                        watchProgress = item.progress,
                        onClick = {
                            if (movie != null) onMovieSelect(movie) else series?.let(onSeriesSelect)
                        }
                    )
                }
            }
        }

        // 3.5 Trending Series Shorts (Mini-Dramas)
        item {
            // Collected inside the item so that only this row recomposes on updates. When the list
            // is empty the lazy item still exists but draws nothing.
            val shorts by viewModel.shortSeriesList.collectAsState()
            if (shorts.isNotEmpty()) {
                // If the caller passed no short-series callback, these cards ignore clicks.
                TvContentRow(
                    title = "🔥 Trending Series Shorts • Mini-Dramas",
                    items = shorts,
                    onViewAllClick = {
                        onViewAllClick("Shorts Series")
                    }
                ) { s ->
                    TvMediaCard(
                        title = s.title,
                        subtitle = "${s.totalEpisodes} Eps • ${s.category}",
                        imageUrl = s.coverUrl,
                        rating = s.rating,
                        isPinningActive = false,
                        onClick = { onShortSeriesSelect?.invoke(s) }
                    )
                }
            }
        }

        // 4. Top 10 in Bangladesh Today (from dynamic layout)
        val top10 = dynamicLayout?.top10 ?: emptyList()
        // Top-10 items come straight from the layout and are passed to the movie callback
        // unchanged.
        if (top10.isNotEmpty()) {
            item {
                TvContentRow(
                    title = "🏆 Top 10 in Bangladesh Today",
                    items = top10,
                    onViewAllClick = {
                        onViewAllClick("Top 10")
                    }
                ) { movie ->
                    TvMediaCard(
                        title = movie.title,
                        subtitle = "${movie.releaseYear} • ${movie.category}",
                        imageUrl = movie.imgUrl,
                        rating = movie.rating,
                        isPinningActive = false,
                        onClick = { onMovieSelect(movie) }
                    )
                }
            }
        }

        // 5. Top Picks For You
        if (topRatedMovies.isNotEmpty()) {
            item {
                // Pinning is enabled here, unlike the other movie rows below.
                TvContentRow(
                    title = "Top Picks For You",
                    items = topRatedMovies,
                    onViewAllClick = {
                        onViewAllClick("Top Picks")
                    }
                ) { movie ->
                    TvMediaCard(
                        title = movie.title,
                        subtitle = "${movie.releaseYear} • ${movie.category}",
                        imageUrl = movie.imgUrl,
                        rating = movie.rating,
                        isPinningActive = true,
                        onClick = { onMovieSelect(movie) }
                    )
                }
            }
        }

        // 5. Live Match & Sports Arena
        if (liveMatches.isNotEmpty() || sportsChannels.isNotEmpty()) {
            // The item is added when either source has data. Inside it, matches take precedence
            // and the channel row is used only when no match has loaded.
            item {
                if (liveMatches.isNotEmpty()) {
                    TvContentRow(
                        title = "⚽ Live Match & Sports Arena",
                        items = liveMatches.take(10),
                        onViewAllClick = { onViewAllClick("Live Match") }
                    ) { match ->
                        // First sports channel with a stream, or else the first channel
                        val primaryChannel = sportsChannels.firstOrNull { it.streamUrl.isNotBlank() } ?: channels.firstOrNull()
                        
                        // The thumbnail comes from the match banner, then the first team's logo,
                        // then the fallback channel's logo, else an empty string.
                        val matchThumbnail = match.bannerUrl.ifBlank { match.team1Logo }.ifBlank { primaryChannel?.logoUrl ?: "" }
                        // A score is shown if either side has one. For example, scores "2" and ""
                        // display as "2 vs ". Otherwise the card shows the tournament, or the
                        // sport when the tournament is blank, followed by the start time.
                        val scoreOrTime = if (match.team1Score.isNotBlank() || match.team2Score.isNotBlank()) {
                            "${match.team1Score} vs ${match.team2Score}"
                        } else {
                            "${match.tournament.ifBlank { match.sport }} • ${match.startTime}"
                        }
                        
                        // A blank title becomes "team1 vs team2".
                        val finalizedName = match.title.ifBlank { "${match.team1} vs ${match.team2}" }
                        // The status is always shown upper-cased.
                        val displayStatus = if (match.status.equals("live", ignoreCase = true)) "LIVE" else match.status.uppercase()
                        
                        TvMediaCard(
                            title = finalizedName,
                            subtitle = scoreOrTime,
                            imageUrl = matchThumbnail,
                            liveStatus = displayStatus,
                            isPinningActive = true,
                            onClick = {
                                // If the sports match has a custom stream URL, pass it directly
                                // so the player plays the specific match stream instead of a random channel.
                                if (match.streamUrl.isNotBlank()) {
                                    // The synthesized id is prefixed "sports_" with the match id.
                                    // Every non-blank sports channel stream is attached as a
                                    // fallback behind the match's own stream.
                                    val matchChannel = LiveChannel(
                                        id = "sports_${match.id}",
                                        name = finalizedName,
                                        dominantColor = TvTokens.PrimaryRed,
                                        category = match.tournament.ifBlank { "Live Sports" },
                                        country = "Global",
                                        quality = "EN",
                                        description = match.tournament,
                                        currentProgram = "${match.team1} vs ${match.team2}",
                                        nextProgram = match.startTime,
                                        0.5f,
                                        streamUrlsFallback = sportsChannels.map { it.streamUrl }.filter { it.isNotBlank() },
                                        logoUrl = matchThumbnail,
                                        streamUrl = match.streamUrl
                                    )
                                    // Click priority is the match's own stream first, then the
                                    // fallback channel, then the "Live Match" listing.
                                    onChannelSelect(matchChannel)
                                } else if (primaryChannel != null) {
                                    onChannelSelect(primaryChannel)
                                } else {
                                    onViewAllClick("Live Match")
                                }
                            }
                        )
                    }
                } else {
                    // Fallback to channels if no API matches
                    TvContentRow(
                        title = "⚽ Live Sports Channels",
                        items = sportsChannels.take(10),
                        onViewAllClick = { onViewAllClick("Live Match") }
                    ) { ch ->
                        TvChannelCard(channel = ch, onClick = { onChannelSelect(ch) })
                    }
                }
            }
        }

        // 6. Live Channels Row (All TV channels combined)
        if (channels.isNotEmpty()) {
            // Only the first ten channels are shown. The full list is reached through the listing
            // callback.
            item {
                TvContentRow(
                    title = "Live TV - Popular Channels",
                    items = channels.take(10), // Limit to 10
                    onViewAllClick = { onViewAllClick("Live Channels") }
                ) { channel ->
                    TvChannelCard(channel = channel, onClick = { onChannelSelect(channel) })
                }
            }
        }

        // 7. Global hits (movies without MovieBox or external sources)
        if (playableMovies.isNotEmpty()) {
            // Up to twelve playable movies are shown. This row and the next both open the same
            // "Trending Movies" listing.
            item {
                TvContentRow(
                    title = "🍿 SwapnoFlix Global Hits & Premieres",
                    items = playableMovies.take(12),
                    onViewAllClick = { onViewAllClick("Trending Movies") }
                ) { movie ->
                    TvMediaCard(
                        title = movie.title,
                        subtitle = "${movie.releaseYear} • ${movie.duration}",
                        imageUrl = movie.imgUrl,
                        rating = movie.rating,
                        isPinningActive = false,
                        onClick = { onMovieSelect(movie) }
                    )
                }
            }
        }

        // 8. Other Movies mapping fallback
        if (movies.isNotEmpty()) {
            // Uses the unrestricted movie list, so titles may repeat from the playable row above.
            item {
                TvContentRow(
                    title = "Trending Movies",
                    items = movies.take(12),
                    onViewAllClick = { onViewAllClick("Trending Movies") }
                ) { movie ->
                    TvMediaCard(
                        title = movie.title,
                        subtitle = "${movie.releaseYear} • ${movie.duration}",
                        imageUrl = movie.imgUrl,
                        rating = movie.rating,
                        isPinningActive = false,
                        onClick = { onMovieSelect(movie) }
                    )
                }
            }
        }

        // 8. Other Series mapping fallback
        if (series.isNotEmpty()) {
            // Up to ten series are shown, each opening through the series callback.
            item {
                TvContentRow(
                    title = "TV Series",
                    items = series.take(10),
                    onViewAllClick = { onViewAllClick("TV Series") }
                ) { show ->
                    TvMediaCard(
                        title = show.title,
                        subtitle = "${show.seasonsCount} Seasons • ${show.category}",
                        imageUrl = show.imgUrl,
                        rating = show.rating,
                        isPinningActive = false,
                        onClick = { onSeriesSelect(show) }
                    )
                }
            }
        }

        // 9. Custom Layout priority sections
        val prioritySections = dynamicLayout?.prioritySections ?: emptyList()
        // Sections are skipped only when their raw item list is empty. Adult filtering happens
        // afterwards inside the item, so a section whose items are all removed still produces a
        // row.
        prioritySections.filter { it.items.isNotEmpty() }.forEach { section ->
            item {
                // Drop adult content from the section items
                val filteredItems = section.items.filter {
                    // Section items pass through the same joined-text adult check as the catalog
                    // lists.
                    !viewModel.containsAdultContent(it.title + " " + it.category + " " + it.synopsis)
                }
                // The section title serves both as the row heading and as the key passed to the
                // listing callback.
                TvContentRow(
                    title = section.title,
                    items = filteredItems,
                    onViewAllClick = { onViewAllClick(section.title) }
                ) { m ->
                    TvMediaCard(
                        title = m.title,
                        subtitle = "${m.releaseYear} • ${m.category}",
                        imageUrl = m.imgUrl,
                        rating = m.rating,
                        isPinningActive = false,
                        onClick = { onMovieSelect(m) }
                    )
                }
            }
        }

    }
}
