/*
 * Fills a lazy row with one media card for each movie card in the AI message. Blank poster, genre
 * and rating fields on a card are filled from the matched library movie, then from fixed defaults.
 * The same resolved values feed both the card's subtitle and the movie built on click, so what is
 * shown matches what is played.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import com.example.data.AiMessage
import com.example.data.Movie
import com.almerix.tv.components.TvMediaCard
import com.almerix.tv.focus.TvTokens

/**
 * Row of the message's movie cards. Each card is matched against the library by id or title,
 * so a click plays the matched [Movie], or a movie built from the card if nothing matches.
 */
class MovieCardRowContent(
    private val msg: AiMessage,
    private val onPlayMovie: (Movie) -> Unit,
    private val allMoviesState: State<List<Movie>>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        val movieCards = msg.movieCards
        // Items are keyed by position only, so the row shows the cards in the message's list
        // order.
        lazyRow.items(movieCards.size) { index ->
            val card = movieCards[index]
            // The first library entry wins when several match, whether by id or by
            // case-insensitive title. Reading the state inside item content makes that item
            // recompose when the library list changes.
            val movie = allMoviesState.value.firstOrNull { it.id == card.id || it.title.equals(card.title, ignoreCase = true) }
            // ifBlank keeps the card's own value unless it is empty or only whitespace.
            val resolvedPoster = card.posterUrl.ifBlank { movie?.imgUrl ?: "" }
            // Example: a card with genre "" and no library match shows "Cinema".
            val resolvedGenre = card.genre.ifBlank { movie?.category ?: "Cinema" }
            // A matched movie rating of 4.5f becomes "4.5", and with no match the text falls back
            // to "4.8".
            val resolvedRating = card.rating.ifBlank { movie?.rating?.toString() ?: "4.8" }

            // The resolved rating text is parsed back for the built movie, so text such as "PG"
            // becomes 4.8f.
            TvMediaCard(
                title = card.title,
                subtitle = "$resolvedGenre • ★ $resolvedRating",
                imageUrl = resolvedPoster,
                autoFocus = false,
                onClick = {
                    onPlayMovie(movie ?: Movie(
                        id = card.id, title = card.title, imgUrl = resolvedPoster, dominantColorHex = TvTokens.PrimaryRed,
                        category = resolvedGenre, rating = resolvedRating.toFloatOrNull() ?: 4.8f,
                        duration = "HD", releaseYear = 2025, synopsis = "Recommended by SwapnoFlix AI",
                        cast = emptyList(), trailerUrl = card.trailerUrl, streamUrl = card.videoUrl
                    ))
                }
            )
        }
    }
}
