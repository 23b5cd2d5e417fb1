/*
 * Two catalog screens built the same way, one for movies and one for series. Each collects its
 * list from StreamingViewModel, drops items with a blank poster URL or a repeated id, builds a
 * chip list headed by "All" from the categories, and filters the items by the chip held in a
 * remembered selection state. The filtered list drives a title count, a horizontal row of chips,
 * and an adaptive grid of single-column cards, or a centred message when nothing matches. Derived
 * lists and the chip and cell content objects are remembered against their inputs, so they are
 * rebuilt only when the collected list, the selection or the selection callback changes.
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Movie
import com.example.data.Series
import com.example.data.StreamingViewModel
import com.almerix.tv.focus.TvTokens

/**
 * Splits a catalog category such as "Sci-Fi / Action" into its genres, "Sci-Fi" and "Action".
 */
private fun catalogGenres(categories: List<String>): List<String> =
    listOf("All") + categories
        .flatMap { it.split('/', ',', '•') }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

/**
 * Movies catalog: genre chips filter a grid of movie cards; a card opens the movie.
 */
@Composable
fun TvMoviesCatalogScreen(
    viewModel: StreamingViewModel,
    onMovieSelected: (Movie) -> Unit,
    modifier: Modifier = Modifier
) {
    // Reading the flow through collectAsState recomposes the screen each time the view model emits
    // a new movie list.
    val rawMovies by viewModel.moviesList.collectAsState()
    // Grid keys are movie ids, so each id is kept once.
    val movies = remember(rawMovies) { rawMovies.filter { it.imgUrl.isNotBlank() }.distinctBy { it.id } }
    // The chips are recomputed only when the cleaned list changes. For example, categories "Sci-Fi
    // / Action" and "Action, Drama" give All, Sci-Fi, Action, Drama, because the split, trim and
    // distinct in catalogGenres drop the second Action.
    val genres = remember(movies) { catalogGenres(movies.map { it.category }) }
    // The selection starts at "All" and is remembered once, so a change in the genre list does not
    // reset it. If the chosen genre drops out of the list, the filter keeps using it until another
    // chip is picked.
    val selectedGenre = remember { mutableStateOf("All") }
    // Genres match by case-insensitive substring of the category, so "Action" finds "Sci-Fi / Action".
    val filteredMovies = remember(movies, selectedGenre.value) {
        // Comparing against the literal "All" skips filtering entirely; it matches the first entry
        // that catalogGenres always prepends.
        if (selectedGenre.value == "All") movies
        else movies.filter { it.category.contains(selectedGenre.value, ignoreCase = true) }
    }
    // This chip content holds the same selectedGenre state object for the life of the screen, so
    // only a new genre list rebuilds it.
    val genreChip = remember(genres) { GenreChipItem(genres, selectedGenre) }
    // It is keyed on the callback as well as the list, so a new onMovieSelected lambda from the
    // caller replaces the cell content instead of the old lambda staying in use.
    val movieCell = remember(filteredMovies, onMovieSelected) { MovieGridItem(filteredMovies, onMovieSelected) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Movies", color = TvTokens.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The count follows the filtered list, not the full one. For example, 40 movies with 12
        // matching Action show "12 titles" while the Action chip is selected.
        Text(text = "${filteredMovies.size} titles", color = TvTokens.textMuted, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(14.dp))
        // Each chip's key comes from a lambda that passes the genre text through unchanged, so a
        // chip keeps its identity by text rather than by position when the list shifts.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(
                count = genres.size,
                key = ItemKeyLookup({ it }, genres),
                contentType = ItemContentType(NullContentType, genres)
            ) { index -> genreChip(this, index) }
        }
        Spacer(modifier = Modifier.height(18.dp))
        // This branch covers both an empty feed and a chip that matches no movie.
        if (filteredMovies.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "No movies to show yet", color = TvTokens.textMuted, fontSize = 14.sp)
            }
        } else {
            // Adaptive(150.dp) fits as many columns of at least 150 dp as the width allows,
            // counting the 16 dp gaps. For example, 1000 dp of width gives (1000 + 16) / (150 +
            // 16) ≈ 6.1, so 6 columns. The 60 dp bottom padding lets the last row scroll clear of
            // the screen edge.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Every card spans exactly one column. The keys are movie ids, which distinctBy
                // keeps unique; a lazy grid rejects repeated keys.
                items(
                    count = filteredMovies.size,
                    key = MovieKeyFunction({ it.id }, filteredMovies),
                    span = MovieSpanFunction({ _, _ -> GridItemSpan(1) }, filteredMovies),
                    contentType = MovieContentTypeFunction(NoMovieKey, filteredMovies)
                ) { index -> movieCell(this, index) }
            }
        }
    }
}

/**
 * Series catalog: category chips filter a grid of series cards; a card opens the series.
 */
@Composable
fun TvSeriesCatalogScreen(
    viewModel: StreamingViewModel,
    onSeriesSelected: (Series) -> Unit,
    modifier: Modifier = Modifier
) {
    val rawSeries by viewModel.seriesList.collectAsState()
    // Grid keys are series ids, so each id is kept once.
    val series = remember(rawSeries) { rawSeries.filter { it.imgUrl.isNotBlank() }.distinctBy { it.id } }
    // Series categories go through the same splitting as movies, so this chip list also starts
    // with "All" and has no repeated category after trimming.
    val categories = remember(series) { catalogGenres(series.map { it.category }) }
    val selectedCategory = remember { mutableStateOf("All") }
    // Matching is the same case-insensitive substring test as for movies. For example, chip
    // "Drama" matches categories "drama" and "Crime / Drama".
    val filteredSeries = remember(series, selectedCategory.value) {
        if (selectedCategory.value == "All") series
        else series.filter { it.category.contains(selectedCategory.value, ignoreCase = true) }
    }
    val categoryChip = remember(categories) { TvSeriesCatalogCategoryItem(categories, selectedCategory) }
    // Like the movie cells, this is rebuilt when either the filtered list or the onSeriesSelected
    // lambda changes.
    val seriesCell = remember(filteredSeries, onSeriesSelected) { TvSeriesCatalogGridItem(filteredSeries, onSeriesSelected) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(horizontal = TvTokens.SafeMarginHorizontal, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "TV Series", color = TvTokens.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The count uses the filtered list, so it changes with the selected chip.
        Text(text = "${filteredSeries.size} series", color = TvTokens.textMuted, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(14.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(
                count = categories.size,
                key = TvSeriesCatalogKeyLookup({ it }, categories),
                contentType = TvSeriesCatalogContentTypeLookup(TvSeriesCatalogNoContentType, categories)
            ) { index -> categoryChip(this, index) }
        }
        Spacer(modifier = Modifier.height(18.dp))
        if (filteredSeries.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(text = "No series to show yet", color = TvTokens.textMuted, fontSize = 14.sp)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 60.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Grid keys are series ids; each card takes a single column regardless of how many
                // columns fit.
                items(
                    count = filteredSeries.size,
                    key = TvSeriesCatalogGridKeyLookup({ it.id }, filteredSeries),
                    span = TvSeriesCatalogSpanLookup({ _, _ -> GridItemSpan(1) }, filteredSeries),
                    contentType = TvSeriesCatalogGridContentTypeLookup(NoSeriesKey, filteredSeries)
                ) { index -> seriesCell(this, index) }
            }
        }
    }
}
