/*
 * Renders one chat message from the assistant conversation as a focusable bubble, followed by
 * optional horizontal rows of catalog cards. The bubble text comes from
 * SwapnoAiEngine.parseBoldMarkdown, and the ranges it returns are turned into bold spans. The
 * private LazyListScope helpers at the bottom connect each card row to the builder for that
 * content type. Each helper passes along the message and the matching click callback.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.mutableStateOf
import com.example.data.AiMessage
import com.example.data.EduCourse
import com.example.data.LiveChannel
import com.example.data.Movie
import com.example.data.PlayTubeVideo
import com.example.data.Series
import com.example.data.SwapnoAiEngine
import com.almerix.tv.focus.tvFocusable
import com.almerix.tv.focus.TvTokens

/**
 * The bubble aligns right and uses a red tint when the role is "user". Any other role gets the
 * left-aligned neutral style. Card rows are added only for card lists in the message that have
 * items.
 */
@Composable
internal fun AiMessageItem(
    msg: AiMessage,
    allMovies: List<Movie>,
    onPlayMovie: (Movie) -> Unit,
    allSeries: List<Series>,
    onSelectSeries: (Series) -> Unit,
    allChannels: List<LiveChannel>,
    onPlayChannel: (LiveChannel) -> Unit,
    onPlayTube: (PlayTubeVideo) -> Unit,
    allCourses: List<EduCourse>,
    onOpenCourse: (String) -> Unit,
) {
    val isUser = msg.role == "user"
    // The same interaction source goes to tvFocusable and to collectIsFocusedAsState, so the
    // background and border react to the focus that tvFocusable tracks.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        // Width is capped at 680dp so long replies wrap instead of spanning a wide TV screen. A
        // neutral bubble gets a lighter shade when focused, while a user bubble keeps its tint.
        Box(modifier = Modifier
            .widthIn(max = 680.dp)
            .tvFocusable(source = interactionSource, shape = RoundedCornerShape(12.dp), scale = 1.01f, focusedColor = TvTokens.PrimaryRed)
            .background(
                if (isUser) { if (TvTokens.isLight()) Color(0xFFFFE4E6) else TvTokens.PrimaryRed.copy(alpha = 0.28f) }
                else { if (isFocused) Color(if (TvTokens.isLight()) 0xFFE2E8F0 else 0xFF1E2235) else Color(if (TvTokens.isLight()) 0xFFF1F5F9 else 0xFF141824) },
                RoundedCornerShape(12.dp)
            )
            .border(
                width = if (isFocused) 1.5.dp else 1.dp,
                color = when { isFocused -> TvTokens.PrimaryRed; isUser -> if (TvTokens.isLight()) Color(0xFFFDA4AF) else TvTokens.PrimaryRed.copy(alpha = 0.5f); TvTokens.isLight() -> Color(0xFFCBD5E1); else -> Color(0x22FFFFFF) },
                RoundedCornerShape(12.dp)
            )
            .padding(14.dp), contentAlignment = Alignment.TopStart) {
            // When cleanText is blank, the raw content is parsed instead. The result is a pair:
            // first is the display string, and second holds ranges into that string. It is
            // recomputed only when the id or either text changes.
            val cleanDisplay = remember(msg.id, msg.cleanText, msg.content) { SwapnoAiEngine.parseBoldMarkdown(msg.cleanText.ifBlank { msg.content }) }
            val boldCol = if (TvTokens.isLight()) Color(if (isUser) 0xFF991B1B else 0xFF0F172A) else Color.White
            // Keyed on the parsed pieces and the colour, so switching between light and dark
            // themes rebuilds the spans with the new bold colour.
            val bodyText = remember(cleanDisplay.first, cleanDisplay.second, boldCol) {
                val str = cleanDisplay.first
                buildAnnotatedString {
                    append(str)
                    // Bold ranges are clamped to the text before styling
                    for (b in cleanDisplay.second) {
                        // For a 12-character string, range 8..30 becomes start 8 and end 12. Range
                        // 15..20 becomes start 12 and end 12, which the next check skips. This
                        // keeps addStyle inside the text bounds.
                        val start = b.first.coerceIn(0, str.length); val end = b.last.coerceIn(start, str.length)
                        if (end > start) addStyle(SpanStyle(color = boldCol, fontWeight = FontWeight.Bold), start, end)
                    }
                }
            }
            // The whole text already uses boldCol, so bold spans differ from the rest only in font
            // weight.
            Text(text = bodyText, color = boldCol, fontSize = 14.sp, lineHeight = 20.sp)
        }
        // Each row gets a 10dp gap above it. The rows always appear in this order: movies, series,
        // live channels, PlayTube videos, courses.
        if (msg.movieCards.isNotEmpty()) { Spacer(modifier = Modifier.height(10.dp)); LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { movieCards(msg, onPlayMovie, allMovies) } }
        if (msg.seriesCards.isNotEmpty()) { Spacer(modifier = Modifier.height(10.dp)); LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { seriesCards(msg, onSelectSeries, onPlayMovie, allSeries) } }
        if (msg.liveTvCards.isNotEmpty()) { Spacer(modifier = Modifier.height(10.dp)); LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { channelCards(msg, onPlayChannel, allChannels) } }
        if (msg.playTubeCards.isNotEmpty()) { Spacer(modifier = Modifier.height(10.dp)); LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { playTubeCards(msg, onPlayTube) } }
        if (msg.courseCards.isNotEmpty()) { Spacer(modifier = Modifier.height(10.dp)); LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { courseCards(msg, onOpenCourse, allCourses) } }
    }
}

// The rows read their catalog list through a State; here each row is handed the list it was drawn with.
private fun LazyListScope.movieCards(msg: AiMessage, onPlayMovie: (Movie) -> Unit, allMovies: List<Movie>) =
    MovieCardRowContent(msg, onPlayMovie, mutableStateOf(allMovies))(this)

/**
 * Series cards also receive onPlayMovie, so a series row can start playback directly as well as
 * open the series. The value returned by AiSeriesCardsRow is invoked with this scope to add its
 * items.
 */
private fun LazyListScope.seriesCards(msg: AiMessage, onSelectSeries: (Series) -> Unit, onPlayMovie: (Movie) -> Unit, allSeries: List<Series>) =
    AiSeriesCardsRow(msg, onSelectSeries, onPlayMovie, mutableStateOf(allSeries))(this)

private fun LazyListScope.channelCards(msg: AiMessage, onPlayChannel: (LiveChannel) -> Unit, allChannels: List<LiveChannel>) =
    AiLiveTvRow(msg, onPlayChannel, mutableStateOf(allChannels))(this)

/**
 * PlayTube cards get no catalog list. The row is built only from the message and the play
 * callback.
 */
private fun LazyListScope.playTubeCards(msg: AiMessage, onPlayTube: (PlayTubeVideo) -> Unit) =
    PlayTubeRowContent(msg, onPlayTube)(this)

/**
 * Opening a course passes a String to onOpenCourse rather than an EduCourse object.
 */
private fun LazyListScope.courseCards(msg: AiMessage, onOpenCourse: (String) -> Unit, allCourses: List<EduCourse>) =
    CourseRowContent(msg, onOpenCourse, mutableStateOf(allCourses))(this)
