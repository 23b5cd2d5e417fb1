/*
 * Renders the assistant chat screen as a fixed-width sidebar of quick prompts and recent sessions
 * beside a scrolling conversation with a text input. The view model and its AI engine own all chat
 * state. This composable collects their flows, builds a catalog and user-context snapshot on each
 * send, and hands it to the engine's sendMessage. Sending goes through one local function, so
 * quick prompts, the keyboard Send action and the Ask button all share its blank-text and
 * in-progress guards. The chat list scrolls to the newest message whenever the message count
 * changes and again each time the engine reports an appended message.
 */
package com.almerix.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AiUserContext
import com.example.data.LiveChannel
import com.example.data.Movie
import com.example.data.PlayTubeVideo
import com.example.data.Series
import com.example.data.StreamingViewModel
import com.example.data.SwapnoAiChannelMatcher
import com.almerix.tv.components.TvButton
import com.almerix.tv.focus.tvFocusable
import com.almerix.tv.focus.TvTokens
import kotlinx.coroutines.launch

/**
 * AI chat screen for TV. On the left are quick prompts and up to 8 recent sessions. On the right
 * is the active conversation, where the reply cards open or play through the callbacks.
 */
@Composable
fun TvAiAssistantScreen(
    viewModel: StreamingViewModel,
    onPlayMovie: (Movie) -> Unit,
    onSelectSeries: (Series) -> Unit,
    onPlayChannel: (LiveChannel) -> Unit,
    onPlayTube: (PlayTubeVideo) -> Unit,
    onOpenCourse: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val aiEngine = viewModel.aiEngine
    val sessions by aiEngine.sessions.collectAsState()
    // Kept as an unwrapped State rather than a delegated value, so SessionListItem receives the
    // State object itself.
    val activeSession = aiEngine.activeSession.collectAsState()
    // The State object is kept separately so scrollToLatestMessage can be given it. The delegated
    // messages below reads this same State on every access.
    val messagesState = aiEngine.activeMessages.collectAsState()
    val messages by messagesState
    val isGenerating by aiEngine.isGenerating.collectAsState()

    val moviesList by viewModel.moviesList.collectAsState()
    val seriesList by viewModel.seriesList.collectAsState()
    val channelsList by viewModel.channelsList.collectAsState()
    val eduCourses by viewModel.eduCourses.collectAsState()
    val selectedProfile by viewModel.selectedProfile.collectAsState()
    val isVipUser by viewModel.isVipUser.collectAsState()

    var inputText by remember { mutableStateOf("") }
    val chatScrollState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Keyed on the count alone, so the effect reruns when a message is added or removed but not
    // when an existing message changes while the count stays the same.
    LaunchedEffect(messages.size) {
        scrollToLatestMessage(chatScrollState, messagesState)
    }

    // Declared inside the composable, so it closes over this composition's values of isGenerating,
    // the catalog lists and the profile. While a reply is generating, or when the trimmed text is
    // blank, it returns without clearing the input or calling the engine.
    fun sendPromptToAi(promptText: String) {
        val cleanText = promptText.trim()
        if (cleanText.isBlank() || isGenerating) return

        // Filter collections to send up to 24 randomized non-mentioned catalog items
        val mentionedTitles = aiEngine.activeMessages.value
            .filter { it.role == "assistant" }
            .flatMap { msg ->
                val titles = mutableListOf<String>()
                titles.addAll(msg.movieCards.map { it.title })
                titles.addAll(msg.seriesCards.map { it.title })
                titles.addAll(msg.liveTvCards.map { it.channelName })
                titles
            }
            .distinct()
        // Lower-casing makes the comparisons below ignore case. For example, cards titled "Dune"
        // and "dune" both become the single entry "dune".
        val mentionedTitleSet = mentionedTitles
            .map { it.lowercase() }
            .toSet()

        // Items already shown are dropped from the movie sample. If every movie has been
        // mentioned, the full list is used instead, so the sample is only empty when the catalog
        // itself is empty. For example, with 100 movies of which 90 were mentioned, all 10
        // remaining are sent. With all 100 mentioned, 24 random movies are sent. Shuffling gives
        // each send a different sample.
        val nonMentionedMovies = moviesList.filter { !mentionedTitleSet.contains(it.title.lowercase()) }
        val pickedMovies = (if (nonMentionedMovies.isNotEmpty()) nonMentionedMovies else moviesList).shuffled().take(24)
        // Each movie is written as one line of pipe-separated key=value fields. Its category is
        // sent under the key genre.
        val movieContextStr = pickedMovies.joinToString("\n") {
            "MOVIE: id=${it.id} | title=${it.title} | genre=${it.category}"
        }

        // Channel selection is left to the ranker, which gets the trimmed prompt, the lower-cased
        // mentioned set and a cap of 20.
        val matchedChannels = SwapnoAiChannelMatcher.rankChannelsForPrompt(
            allChannels = channelsList,
            query = cleanText,
            mentionedNames = mentionedTitleSet,
            limit = 20
        )
        val liveTvContextStr = matchedChannels.joinToString("\n") {
            "LIVETV: id=${it.id} | name=${it.name} | category=${it.category} | country=${it.country}"
        }

        // When no profile is selected, the name falls back to "TV Viewer" and the id to an empty
        // string.
        val profileName = selectedProfile?.name ?: "TV Viewer"
        val profileId = selectedProfile?.id ?: ""
        val vip = isVipUser

        // Read through .value rather than collected, so this is a snapshot taken at send time, and
        // changes to the list do not recompose the screen. At most five titles are taken.
        val continueTitles = viewModel.continueWatchingList.value.take(5).map { it.title }
        // Only enrolled courses are included, capped at five.
        val eduTitles = eduCourses.filter { it.isEnrolled }.take(5).map { it.title }
        // A fixed genre list is sent on every request, whatever the profile.
        val presetWatchlist = listOf("Action", "Thriller", "Cricket", "Sci-Fi")

        // Movie lines come first, then channel lines, joined by a newline. With no movies and no
        // channels, the result is a single newline.
        val catalogContent = "$movieContextStr\n$liveTvContextStr"

        // mentionedTitles is passed with its original casing, unlike the lower-cased set used for
        // filtering.
        val userContext = AiUserContext(
            userName = profileName,
            profileId = profileId,
            isVip = vip,
            continueWatchingTitles = continueTitles,
            enrolledCourses = eduTitles,
            watchlistGenres = presetWatchlist,
            selectedCatalogSummary = catalogContent,
            preferredLanguage = aiEngine.preferredLanguage.value,
            mentionedTitles = mentionedTitles
        )

        // The field is cleared before the engine is called. A quick prompt clears any half-typed
        // input in the same way.
        inputText = ""
        aiEngine.sendMessage(
            promptText = cleanText,
            userContext = userContext,
            onMessageAppended = {
                scope.launch {
                    val lastIndex = messages.size - 1
                    if (lastIndex >= 0) {
                        chatScrollState.scrollToItem(lastIndex)
                    }
                }
            }
        )
    }

    // A fixed list of five quick prompts, each sent through sendPromptToAi exactly as if it had
    // been typed.
    val promptTemplates = listOf(
        "Recommend top action movies to watch tonight",
        "Which live sports matches & cricket channels are on now?",
        "Suggest thrilling web series on SwapnoFlix",
        "Recommend trending Bangla movies or natok",
        "Suggest a beginner coding course to learn"
    )

    // The sidebar keeps a fixed width of 290dp, and the chat column takes the rest through
    // weight(1f).
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(TvTokens.background)
            .padding(
                horizontal = TvTokens.SafeMarginHorizontal,
                vertical = 14.dp
            ),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top
    ) {
        // ── Left: Conversation Sidebar ──
        Column(
            modifier = Modifier
                .width(290.dp)
                .fillMaxHeight()
                .background(
                    if (TvTokens.isLight()) Color(0xFFF8FAFC) else Color(0xFF0E1018),
                    RoundedCornerShape(14.dp)
                )
                .border(
                    1.dp,
                    if (TvTokens.isLight()) Color(0xFFE2E8F0) else Color(0x22FFFFFF),
                    RoundedCornerShape(14.dp)
                )
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(TvTokens.PrimaryRed, Color(0xFF8B5CF6)))),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.size(18.dp), tint = Color(0xFFFFD700))
                }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "SwapnoFlix AI",
                        color = if (TvTokens.isLight()) Color(0xFF0F172A) else Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        text = "Online • TV Concierge",
                        color = Color(0xFF10B981),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Starting a new session goes to the engine. The active session and its messages then
            // arrive back through the collected flows.
            TvButton(
                text = "+ New Conversation",
                icon = Icons.Filled.Add,
                primary = true,
                onClick = { aiEngine.createNewSession() },
                modifier = Modifier.fillMaxWidth()
            )

            Text("Quick TV Prompts", color = TvTokens.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // remember inside forEach is tied to each call position. Because the prompt list
                // is constant, each prompt keeps the same interaction source across
                // recompositions.
                promptTemplates.forEach { prompt ->
                    val interactionSource = remember { MutableInteractionSource() }
                    // Focus from the interaction source drives both the background and the border
                    // color below.
                    val isFocused by interactionSource.collectIsFocusedAsState()
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvFocusable(
                                source = interactionSource,
                                shape = RoundedCornerShape(8.dp),
                                scale = 1.03f,
                                focusedColor = TvTokens.PrimaryRed,
                                onClick = { sendPromptToAi(prompt) }
                            )
                            .background(
                                if (isFocused) {
                                    if (TvTokens.isLight()) Color(0xFFE2E8F0) else Color(0xFF23273A)
                                } else {
                                    if (TvTokens.isLight()) Color.White else Color(0xFF151926)
                                },
                                RoundedCornerShape(8.dp)
                            )
                            .border(
                                width = 1.dp,
                                color = if (isFocused) TvTokens.PrimaryRed else if (TvTokens.isLight()) Color(0xFFE2E8F0) else Color(0x18FFFFFF),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = prompt,
                            color = if (TvTokens.isLight()) Color(0xFF1E293B) else Color.White,
                            fontSize = 11.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }

            // The heading and list appear only when at least one session exists.
            if (sessions.isNotEmpty()) {
                Text("Recent Chats", color = TvTokens.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // weight(1f) lets the session list fill the sidebar's remaining height and scroll
                // inside it.
                LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the first eight sessions, in the engine's order, are shown. Each row is
                    // keyed by session id, so rows keep their state when the order changes. The
                    // same take(8) slice is passed to each row along with its index.
                    items(count = sessions.take(8).size, key = { sessions.take(8)[it].id }) { index ->
                        SessionListItem(sessions.take(8), index, aiEngine, activeSession)
                    }
                }
            }
        }

        // ── Right: Chat Feed Window ──
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(
                    if (TvTokens.isLight()) Color.White else Color(0xFF0A0C12),
                    RoundedCornerShape(14.dp)
                )
                .border(
                    1.dp,
                    if (TvTokens.isLight()) Color(0xFFE2E8F0) else Color(0x18FFFFFF),
                    RoundedCornerShape(14.dp)
                )
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The message list shares chatScrollState with the scroll calls above, and takes all
            // height left over after the input row.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = chatScrollState,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The current list is captured once, so the empty check, the item count and the
                // key lambda all see the same list.
                val currentMsgList = messages
                // While the session has no messages, a single centered placeholder item is shown.
                if (currentMsgList.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(60.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(14.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(56.dp)
                                        .background(TvTokens.PrimaryRed.copy(alpha = 0.15f), CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Filled.AutoAwesome,
                                        null,
                                        modifier = Modifier.size(28.dp),
                                        tint = TvTokens.PrimaryRed
                                    )
                                }
                                Text(
                                    text = "Your AI Assistant is Ready",
                                    color = if (TvTokens.isLight()) Color(0xFF212121) else Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "Ask me to playback trailers, find movies matching your prompt, or recommend channels!",
                                    color = TvTokens.textMuted,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier.width(360.dp)
                                )
                            }
                        }
                    }
                }

                // Keyed by message id, so each message keeps its item identity as new messages are
                // appended.
                items(count = currentMsgList.size, key = { currentMsgList[it].id }) { index ->
                    // Each reply's cards open or play through this screen's callbacks.
                    AiMessageItem(
                        msg = currentMsgList[index],
                        allMovies = moviesList,
                        onPlayMovie = onPlayMovie,
                        allSeries = seriesList,
                        onSelectSeries = onSelectSeries,
                        allChannels = channelsList,
                        onPlayChannel = onPlayChannel,
                        onPlayTube = onPlayTube,
                        allCourses = eduCourses,
                        onOpenCourse = onOpenCourse
                    )
                }

                // The progress row is added after the last message, at index messages.size, and it
                // disappears when isGenerating turns false.
                if (isGenerating) {
                    item {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            Box(
                                modifier = Modifier
                                    .background(
                                        if (TvTokens.isLight()) Color(0xFFF8F9FA) else Color(0xFF1A1A1A),
                                        RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp, bottomStart = 2.dp, bottomEnd = 12.dp)
                                    )
                                    .border(
                                        1.dp,
                                        if (TvTokens.isLight()) Color(0xFFE5E5E5) else Color(0x18FFFFFF),
                                        RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp, bottomStart = 2.dp, bottomEnd = 12.dp)
                                    )
                                    .padding(10.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(11.dp),
                                        color = TvTokens.PrimaryRed,
                                        strokeWidth = 2.dp
                                    )
                                    Text("SwapnoFlix AI is compiling catalog...", color = TvTokens.textMuted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The field is single-line, and the keyboard's Send action goes through the same
                // guarded function as the button.
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    placeholder = { Text("Ask SwapnoFlix AI") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { sendPromptToAi(inputText) }),
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = if (TvTokens.isLight()) Color(0xFF0F172A) else Color.White,
                        unfocusedTextColor = if (TvTokens.isLight()) Color(0xFF0F172A) else Color.White,
                        focusedContainerColor = if (TvTokens.isLight()) Color(0xFFF8FAFC) else Color(0xFF141824),
                        unfocusedContainerColor = if (TvTokens.isLight()) Color(0xFFF8FAFC) else Color(0xFF141824),
                        focusedBorderColor = TvTokens.PrimaryRed,
                        unfocusedBorderColor = if (TvTokens.isLight()) Color(0xFFCBD5E1) else Color(0x33FFFFFF)
                    )
                )
                // While a reply is generating, the label changes to "Thinking...". A click at that
                // time reaches the isGenerating guard and does nothing.
                TvButton(
                    text = if (isGenerating) "Thinking..." else "Ask AI",
                    icon = Icons.Filled.Send,
                    primary = true,
                    onClick = { sendPromptToAi(inputText) }
                )
            }
        }
    }
}
