package com.almerix.tv

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LiveChannel
import com.example.data.Movie
import com.example.data.PlayTubeVideo
import com.example.data.Series
import com.example.data.ShortSeries
import com.example.data.StreamingViewModel
import com.example.data.TvDeviceLinkManager
import com.example.data.LocalWatchContext
import com.example.ui.theme.NeonIcons
import com.example.ui.theme.NeonPrimary
import com.example.ui.theme.NeonSecondary
import com.example.ui.theme.neuRaised
import com.almerix.tv.components.TvSidebar
import com.almerix.tv.components.TvTopBar
import com.almerix.tv.components.TvLoginLinkModal
import com.almerix.tv.components.TvNavDestination
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.player.TvPlayTubePlayer
import com.almerix.tv.player.TvVideoPlayer
import com.almerix.tv.screens.TvAiAssistantScreen
import com.almerix.tv.screens.TvHomeScreen
import com.almerix.tv.screens.TvLearnScreen
import com.almerix.tv.screens.TvLiveSportsScreen
import com.almerix.tv.screens.TvLiveTvScreen
import com.almerix.tv.screens.TvMoviesCatalogScreen
import com.almerix.tv.screens.TvMovieDetailsDialog
import com.almerix.tv.screens.TvMyListScreen
import com.almerix.tv.screens.TvPlayTubeScreen
import com.almerix.tv.screens.TvProfileSettingsScreen
import com.almerix.tv.screens.TvSearchScreen
import com.almerix.tv.screens.TvSeriesCatalogScreen
import com.almerix.tv.screens.TvSeriesDetailsDialog
import com.almerix.tv.screens.TvShortsPlayer
import kotlinx.coroutines.launch

@Composable
fun TvAppShell(
    viewModel: StreamingViewModel,
    onExitApp: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Null when the context is not an Activity, for example a ContextWrapper. The remote BACK
    // command then does nothing at the root.
    val activity = (context as? ComponentActivity) ?: (context as? Activity)
    var currentDestination by remember { mutableStateOf(TvNavDestination.HOME) }
    var isSidebarExpanded by remember { mutableStateOf(false) }
    var selectedDetailMovie by remember { mutableStateOf<Movie?>(null) }
    var selectedDetailSeries by remember { mutableStateOf<Series?>(null) }
    var playingLiveChannel by remember { mutableStateOf<LiveChannel?>(null) }
    var playingMovie by remember { mutableStateOf<Movie?>(null) }
    var playingShortSeries by remember { mutableStateOf<ShortSeries?>(null) }
    var playingTubeVideo by remember { mutableStateOf<PlayTubeVideo?>(null) }
    var isSearching by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var showLoginLinkModal by remember { mutableStateOf(false) }

    val selectedProfile by viewModel.selectedProfile.collectAsState()
    val subscriptionStatus by viewModel.subscriptionStatus.collectAsState()
    // Any status other than a case-insensitive "Active", including an empty one, counts as not
    // subscribed.
    val isSubscriptionActive = remember(subscriptionStatus) { subscriptionStatus.equals("Active", ignoreCase = true) }

    val watchContext = LocalWatchContext.current
    val watchlist by watchContext.watchlist.collectAsState()

    val liveChannels by viewModel.channelsList.collectAsState()
    val allChannels = remember(liveChannels) { liveChannels }
    val isAutoPlayOnStartEnabled by viewModel.tvAutoPlayOnStart.collectAsState()
    var hasTriggeredAutoPlay by remember { mutableStateOf(false) }

    // Auto-play fires at most once. The effect restarts whenever the channel list or the setting
    // changes, but hasTriggeredAutoPlay stops later list updates from switching the channel again.
    // An empty list leaves the flag unset so a later non-empty list can still trigger it.
    LaunchedEffect(allChannels, isAutoPlayOnStartEnabled) {
        if (isAutoPlayOnStartEnabled && !hasTriggeredAutoPlay && allChannels.isNotEmpty()) {
            hasTriggeredAutoPlay = true
            playingLiveChannel = allChannels.first()
        }
    }

    // Audio manager tracking
    val audioManager = remember {
        // May be null; the remote volume commands are then ignored.
        context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
    }

    val activeHostState by com.example.data.TvDeviceLinkManager.tvHostState.collectAsState()

    // Hide/Display auto pairing popup alert when changes happen
    var pairingStatusAlertMessage by remember { mutableStateOf<String?>(null) }
    val isPhoneActive = activeHostState.isPaired
    val connectedPhoneDeviceName = activeHostState.pairedClientName
    // Keyed on pairing state and client name, so a rename while paired restarts the effect and
    // shows a fresh 4.5 s alert. A blank name falls back to a generic label.
    LaunchedEffect(isPhoneActive, connectedPhoneDeviceName) {
        if (activeHostState.isPaired) {
            val activeName = activeHostState.pairedClientName.ifBlank { "Mobile Phone" }
            pairingStatusAlertMessage = "📱 Linked to $activeName"
            kotlinx.coroutines.delay(4500)
            pairingStatusAlertMessage = null
        }
    }

    // Display auto-launch visual hint if app was started on boot
    LaunchedEffect(Unit) {
        val currentActivity = context as? Activity
        val bootAutoLaunched = currentActivity?.intent?.getBooleanExtra("AUTO_LAUNCHED_ON_BOOT", false) ?: false
        if (bootAutoLaunched) {
            pairingStatusAlertMessage = "⚡ SwapnoFlix Auto-Started on TV Power-On"
            kotlinx.coroutines.delay(4000)
            // Only clears the message if it is still the boot hint. A pairing alert or toast that
            // replaced it during the 4 s wait is left on screen.
            if (pairingStatusAlertMessage?.startsWith("⚡") == true) {
                pairingStatusAlertMessage = null
            }
        }
    }

    // Runs once when the shell first enters composition. The phone-command collection at the end
    // never completes, so anything placed after it would never run. Status messages are therefore
    // collected in a child coroutine launched before it. The catalog loads are started before
    // either collector.
    LaunchedEffect(Unit) {
        // Pull Movies catalog for TV
        viewModel.loadMoviesFromGateway(isAuto = true)
        // Pull Series/TV catalog for TV
        viewModel.loadSeriesFromGateway(isAuto = true)
        // Pull Shorts series catalog for TV
        viewModel.loadShortsSeries()
        // Pull global/local Channels catalog for TV
        viewModel.loadLiveChannels()
        // Pull dynamic home layout joined collections
        viewModel.loadDynamicHomeLayout(isAuto = true)
        // Pull gateway media catalog
        viewModel.loadGatewayMediaCatalog()

        // Surface status messages from the view model as a floating alert
        launch {
            // Each event replaces whatever alert is showing. This collector never clears the
            // message itself.
            viewModel.tvToastEvents.collect { message ->
                pairingStatusAlertMessage = message
            }
        }

        // Remote commands sent from the linked phone; this collection never completes
        TvDeviceLinkManager.incomingCommands.collect { command ->
            when (command.action) {
                "UP" -> focusManager.moveFocus(FocusDirection.Up)
                "DOWN" -> focusManager.moveFocus(FocusDirection.Down)
                "LEFT" -> focusManager.moveFocus(FocusDirection.Left)
                "RIGHT" -> focusManager.moveFocus(FocusDirection.Right)
                "VOLUME_UP" -> audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI
                )
                "VOLUME_DOWN" -> audioManager?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI
                )
                "PLAY_CHANNEL" -> allChannels.firstOrNull { it.id == command.payload }?.let { playingLiveChannel = it }
                "PLAY_MOVIE" -> viewModel.moviesList.value.firstOrNull { it.id == command.payload }?.let { playingMovie = it }
                "SEARCH" -> {
                    // A null payload becomes an empty query rather than leaving the previous query
                    // in place.
                    searchQuery = command.payload.orEmpty()
                    isSearching = true
                }
                "MESSAGE" -> pairingStatusAlertMessage = command.payload
                "HOME" -> {
                    // HOME drops every player, dialog and search in one step, then selects the
                    // home destination.
                    playingTubeVideo = null
                    playingShortSeries = null
                    playingLiveChannel = null
                    playingMovie = null
                    selectedDetailMovie = null
                    selectedDetailSeries = null
                    isSearching = false
                    currentDestination = TvNavDestination.HOME
                }
                "BACK" -> when {
                    // BACK closes one layer per command, checked in this order. Only when nothing
                    // is open and home is already showing does it send the task to the background,
                    // which keeps the activity alive rather than finishing it.
                    playingTubeVideo != null -> playingTubeVideo = null
                    playingShortSeries != null -> playingShortSeries = null
                    playingLiveChannel != null -> playingLiveChannel = null
                    playingMovie != null -> playingMovie = null
                    selectedDetailMovie != null -> selectedDetailMovie = null
                    selectedDetailSeries != null -> selectedDetailSeries = null
                    isSearching -> isSearching = false
                    currentDestination != TvNavDestination.HOME -> currentDestination = TvNavDestination.HOME
                    else -> activity?.moveTaskToBack(true)
                }
            }
        }
    }

    // Handle back button presses to close players, dialogs and search, return home, or exit
    BackHandler(enabled = false) {
        when {
            playingTubeVideo != null -> playingTubeVideo = null
            playingShortSeries != null -> playingShortSeries = null
            playingLiveChannel != null -> playingLiveChannel = null
            playingMovie != null -> playingMovie = null
            selectedDetailMovie != null -> selectedDetailMovie = null
            selectedDetailSeries != null -> selectedDetailSeries = null
            isSearching -> isSearching = false
            currentDestination != TvNavDestination.HOME -> currentDestination = TvNavDestination.HOME
            else -> onExitApp()
        }
    }

    // Later children of this Box draw on top. The order is: main layout, then one full-screen
    // player, then detail dialogs, then the alert, then the login modal.
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(TvTokens.background)
        ) {
            // Persistent Sidebar
            TvSidebar(
                destination = currentDestination,
                onDestinationSelected = {
                    currentDestination = it
                    isSearching = false
                },
                isExpanded = isSidebarExpanded,
                onExpandedChange = { isSidebarExpanded = it }
            )

            // Content container with TopBar & screen body
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                // Top bar
                val allNotifications by viewModel.notifications.collectAsState()
                // Recounted only when the notification list changes.
                val unreadNotificationsCount = remember(allNotifications) { allNotifications.count { !it.isRead } }
                TvTopBar(
                    title = if (isSearching) "Search" else currentDestination.label,
                    onSearch = { isSearching = true },
                    onNotifications = {
                        currentDestination = TvNavDestination.SETTINGS
                    },
                    onProfile = {
                        currentDestination = TvNavDestination.SETTINGS
                    },
                    onLogout = { showLoginLinkModal = true },
                    userProfile = selectedProfile,
                    notificationCount = unreadNotificationsCount
                )

                // Content screens
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Search replaces the screen body but leaves currentDestination unchanged, so
                    // closing search returns to the same screen.
                    if (isSearching) {
                        TvSearchScreen(
                            viewModel = viewModel,
                            onResultSelected = { selectedDetailMovie = it },
                            query = searchQuery
                        )
                    } else {
                        when (currentDestination) {
                            TvNavDestination.HOME -> TvHomeScreen(
                                viewModel,
                                { selectedDetailMovie = it },
                                { selectedDetailSeries = it },
                                { playingLiveChannel = it },
                                { playingMovie = it },
                                { sectionKey ->
                                    val shortSeries = viewModel.shortsSeriesList.value.firstOrNull { it.id == sectionKey }
                                    // A section key is first matched against short-series ids.
                                    // Otherwise it is matched case-insensitively against
                                    // destination names, so "live_tv" opens LIVE_TV. Unknown keys
                                    // are ignored.
                                    if (shortSeries != null) {
                                        playingShortSeries = shortSeries
                                    } else {
                                        TvNavDestination.entries
                                            .firstOrNull { it.name.equals(sectionKey, ignoreCase = true) }
                                            ?.let { currentDestination = it }
                                    }
                                },
                                { playingShortSeries = it }
                            )
                            TvNavDestination.LIVE_TV -> TvLiveTvScreen(
                                viewModel = viewModel,
                                onChannelSelected = { playingLiveChannel = it }
                            )
                            TvNavDestination.MOVIES -> TvMoviesCatalogScreen(
                                viewModel = viewModel,
                                onMovieSelected = { selectedDetailMovie = it }
                            )
                            TvNavDestination.TV_SERIES -> TvSeriesCatalogScreen(
                                viewModel = viewModel,
                                onSeriesSelected = { selectedDetailSeries = it }
                            )
                            TvNavDestination.PLAYTUBE -> TvPlayTubeScreen(
                                viewModel = viewModel,
                                onVideoSelected = { tubeVideo ->
                                    playingTubeVideo = tubeVideo
                                }
                            )
                            // The PlayTube player takes precedence when rendering, so it is
                            // cleared first or the live channel would stay hidden behind it.
                            TvNavDestination.LIVE_SPORTS -> TvLiveSportsScreen(
                                viewModel = viewModel,
                                onChannelSelected = { channel, _ ->
                                    playingTubeVideo = null
                                    playingLiveChannel = channel
                                }
                            )
                            TvNavDestination.AI_ASSISTANT -> TvAiAssistantScreen(
                                viewModel,
                                { playingMovie = it },
                                { selectedDetailSeries = it },
                                { playingLiveChannel = it },
                                { playingTubeVideo = it },
                                { route ->
                                    TvNavDestination.entries
                                        .firstOrNull { it.name.equals(route, ignoreCase = true) }
                                        ?.let { currentDestination = it }
                                }
                            )
                            // A lecture is wrapped as a Movie so it plays in the movie player with
                            // the lecture id as the movie id. The PlayTube video is cleared for
                            // the same precedence reason as live sports.
                            TvNavDestination.LEARN -> TvLearnScreen(
                                viewModel = viewModel,
                                onCourseSelected = { },
                                onLectureSelected = { course, lecture ->
                                    playingTubeVideo = null
                                    playingMovie = Movie(
                                        id = lecture.id,
                                        title = lecture.title,
                                        streamUrl = lecture.videoUrl,
                                        category = course.title
                                    )
                                }
                            )
                            TvNavDestination.MY_LIST -> {
                                com.almerix.tv.screens.TvMyListScreen(
                                    viewModel = viewModel,
                                    onMovieSelected = { selectedDetailMovie = it }
                                )
                            }
                            TvNavDestination.SETTINGS -> TvProfileSettingsScreen(
                                viewModel = viewModel,
                                onLogout = {
                                    viewModel.logout()
                                    currentDestination = TvNavDestination.HOME
                                }
                            )
                        }
                    }
                }
            }
        }

        // Full screen players
        if (playingTubeVideo != null) {
            // At most one player is shown. When several are set, the precedence is PlayTube, then
            // live channel, then movie, then shorts.
            TvPlayTubePlayer(
                video = playingTubeVideo!!,
                onBack = { playingTubeVideo = null }
            )
        } else if (playingLiveChannel != null) {
            // A non-null snapshot for the callbacks below. Zapping to another channel replaces
            // playingLiveChannel and recomposes with the new one.
            val playingChannel = playingLiveChannel!!
            val favoriteChannels by viewModel.favoriteChannels.collectAsState()
            val isFavorite = favoriteChannels.contains(playingChannel.id)
            TvVideoPlayer(
                playingChannel.streamUrl,
                playingChannel.name,
                playingChannel.currentProgram,
                true,
                playingChannel.id,
                allChannels,
                playingChannel,
                { playingLiveChannel = it },
                { playingLiveChannel = null },
                isPremiumUser = isSubscriptionActive,
                isFavorite = isFavorite,
                onToggleFavorite = { viewModel.toggleFavoriteChannel(playingChannel.id) },
                favoriteChannelIds = favoriteChannels
            )
        } else if (playingMovie != null) {
            // The progress callback reads playingMovie at call time, so progress reported after
            // the player closed is dropped.
            TvMoviePlaybackHost(
                playingMovie!!,
                viewModel,
                isSubscriptionActive,
                { progress, positionMs, durationMs ->
                    playingMovie?.let { watchContext.updateWatchProgress(it, progress, positionMs, durationMs) }
                },
                { playingMovie = null }
            )
        } else if (playingShortSeries != null) {
            TvShortsPlayer(
                series = playingShortSeries!!,
                viewModel = viewModel,
                onBack = { playingShortSeries = null }
            )
        }

        // Movie details dialog
        if (selectedDetailMovie != null) {
            val detailMovie = selectedDetailMovie!!
            val allMovies by viewModel.moviesList.collectAsState()
            // Recomputed only when the movie or the catalog changes. The primary category is the
            // first token longer than two characters after splitting on '/', ',', '•' and space.
            // For example, "Sci-Fi / Action" gives "Sci-Fi". If no token qualifies, the whole
            // category string is used.
            val relatedMovies = remember(detailMovie.id, allMovies) {
                val primaryCategory = detailMovie.category
                    .split('/', ',', '•', ' ')
                    .firstOrNull { it.length > 2 } ?: detailMovie.category
                allMovies
                    .filter {
                        // A movie is related if its category contains the primary token or equals
                        // the full category. The open movie itself is always excluded.
                        it.id != detailMovie.id &&
                            (it.category.contains(primaryCategory, ignoreCase = true) ||
                                it.category.equals(detailMovie.category, ignoreCase = true))
                    }
                    .distinctBy { it.id }
                    .take(12)
                    .ifEmpty { allMovies.filter { it.id != detailMovie.id }.take(10) }
            }
            val isInWatchlist = watchlist.any { it.id == detailMovie.id }
            TvMovieDetailsDialog(
                detailMovie,
                { selectedDetailMovie = null },
                {
                    // The dialog draws above the players, so it is closed before playback starts
                    // or it would cover the movie.
                    selectedDetailMovie = null
                    playingMovie = detailMovie
                },
                { watchContext.toggleWatchlist(detailMovie) },
                isInWatchlist,
                relatedMovies,
                { selectedDetailMovie = it }
            )
        }

        // Series details dialog
        if (selectedDetailSeries != null) {
            val detailSeries = selectedDetailSeries!!
            TvSeriesDetailsDialog(
                detailSeries,
                { selectedDetailSeries = null },
                { episode ->
                    selectedDetailSeries = null
                    // Each episode gets a compound id such as "s1_e3" for series "s1", episode
                    // "e3". This keeps its watch progress separate from the series and from other
                    // episodes.
                    playingMovie = Movie(
                        id = "${detailSeries.id}_${episode.id}",
                        title = "${detailSeries.title} • ${episode.title}",
                        streamUrl = episode.streamUrl,
                        category = detailSeries.category
                    )
                }
            )
        }

        // Persistent floating pairing alert
        AnimatedVisibility(
            visible = pairingStatusAlertMessage != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 28.dp),
            enter = androidx.compose.animation.slideInVertically(initialOffsetY = { -it }) + androidx.compose.animation.fadeIn(),
            exit = androidx.compose.animation.slideOutVertically(targetOffsetY = { -it }) + androidx.compose.animation.fadeOut()
        ) {
            // During the exit animation the message is already null, so an empty string is shown
            // while the card fades out.
            val msg = pairingStatusAlertMessage ?: ""
            Row(
                modifier = Modifier
                    .neuRaised(cornerRadius = 24.dp, surfaceColor = Color(0xFF111111))
                    .border(1.1.dp, NeonPrimary.copy(alpha = 0.6f), RoundedCornerShape(24.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = if (msg.startsWith("📱")) NeonIcons.AddMobile else NeonIcons.Bolt,
                    contentDescription = null,
                    tint = NeonSecondary
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = msg,
                    style = com.example.ui.theme.StremTypography.titleSmall,
                    color = TvTokens.primaryText,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 0.5.sp
                )
            }
        }

        // Render Remote Link Modal when requested
        if (showLoginLinkModal) {
            TvLoginLinkModal(
                viewModel = viewModel,
                onDismiss = { showLoginLinkModal = false }
            )
        }

    }
}
