/*
 * Runs the TV app inside one activity. The activity prepares the window and background services,
 * then hands a Material theme built from TvTokens to TvAppShell. TvAppShell keeps all navigation,
 * selection and playback state in remembered MutableState objects. The content screens, the
 * phone's remote commands, TvRemoteCommandCollector and the top-level helpers all write those same
 * objects, so each of these paths drives one shared UI. The full-screen players follow a fixed
 * order: PlayTube, then live channel, then movie, then shorts, with dialogs, the floating alert
 * and the login modal drawn above them. TvMoviePlaybackHost sorts a movie by its id and URL into a
 * route and resolves stream sources for it, then shows the PlayTube player, a spinner, an error
 * with Retry, or TvVideoPlayer.
 */
package com.almerix.tv

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.data.FirebaseManager
import com.example.data.StreamingViewModel
import com.example.data.TvDeviceLinkManager
import com.example.data.WatchContextProvider
import com.almerix.tv.focus.TvTokens
import com.almerix.tv.receiver.TvWakeService
import android.app.Activity
import android.media.AudioManager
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusDirection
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
import com.example.data.LocalWatchContext
import com.example.ui.theme.NeonIcons
import com.example.ui.theme.NeonPrimary
import com.example.ui.theme.NeonSecondary
import com.example.ui.theme.neuRaised
import com.almerix.tv.components.TvSidebar
import com.almerix.tv.components.TvTopBar
import com.almerix.tv.components.TvLoginLinkModal
import com.almerix.tv.components.TvNavDestination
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
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import com.example.data.EduCourse
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import com.example.data.EduLecture
import com.example.data.Episode
import com.example.data.WatchContextState
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.style.TextAlign
import com.example.data.CaptionTrack
import com.example.data.StreamSource
import com.almerix.tv.components.TvButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.example.data.NotificationItem
import com.example.data.UserProfile

/**
 * Holds one StreamingViewModel and the lifetime of the TV link server, which starts in onCreate
 * and stops in onDestroy. Each start-up step has its own try/catch, so a failure in Firebase, the
 * wake service or the link server does not stop the steps after it or the UI.
 */
class TvMainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent. Reading it before that assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: StreamingViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and screen recording of the window.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        // Initialize Firebase; a failure is logged and the app goes on without it.
        try {
            FirebaseManager.initialize(applicationContext)
        } catch (e: Exception) {
            android.util.Log.e("TvMainActivity", "Firebase initialization failed", e)
        }

        // Start TV Wake Service
        try {
            // The wake service is started with an explicit intent for TvWakeService. An exception
            // from either start call only logs a warning.
            val wakeIntent = Intent(this, TvWakeService::class.java)
            // From Android O onward the service is started as a foreground service. The platform
            // then expects it to call startForeground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(wakeIntent)
            } else {
                startService(wakeIntent)
            }
        } catch (e: Exception) {
            android.util.Log.w("TvMainActivity", "Failed to start TvWakeService: ${e.message}")
        }

        // Start local TV Device Link server for network pairing
        try {
            // Started with the application context, so the server does not keep a reference to
            // this activity. onDestroy stops it, and any error there is ignored.
            TvDeviceLinkManager.startTvServer(applicationContext)
        } catch (e: Exception) {
            android.util.Log.e("TvMainActivity", "Failed to start TV Link server", e)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off the platform's default focus highlight on views (API 26+), so focus
            // visuals come only from the Compose UI.
            window.decorView.defaultFocusHighlightEnabled = false
        }

        // The provider is scoped to this activity, so the same StreamingViewModel survives
        // configuration changes and is the instance handed to TvAppShell.
        viewModel = androidx.lifecycle.ViewModelProvider(this)[StreamingViewModel::class.java]

        setContent {
            // Observe the ViewModel's TV theme and push it into the token store.
            val tvTheme by viewModel.tvTheme.collectAsState()
            // Runs after composition, once per distinct tvTheme value. The first frame is
            // therefore built with whatever theme TvTokens held before, and later changes are
            // pushed into TvTokens here.
            androidx.compose.runtime.LaunchedEffect(tvTheme) { TvTokens.setTheme(tvTheme) }
            // The choice between the light and dark scheme is made from TvTokens.isLight. Both
            // schemes use TvTokens.PrimaryRed for primary and secondary. The light scheme takes
            // its text and outline colours from TvTokens, while the dark scheme uses fixed white
            // and grey values.
            MaterialTheme(
                colorScheme = if (TvTokens.isLight) lightColorScheme(
                    primary = TvTokens.PrimaryRed,
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFFFEE2E2),
                    onPrimaryContainer = TvTokens.PrimaryRed,
                    secondary = TvTokens.PrimaryRed,
                    onSecondary = Color.White,
                    background = TvTokens.Background,
                    onBackground = TvTokens.TextPrimary,
                    surface = TvTokens.Surface,
                    onSurface = TvTokens.TextPrimary,
                    surfaceVariant = TvTokens.SurfaceVariant,
                    onSurfaceVariant = TvTokens.TextSecondary,
                    outline = TvTokens.BorderSubtle
                ) else darkColorScheme(
                    primary = TvTokens.PrimaryRed,
                    onPrimary = Color.White,
                    primaryContainer = Color(0xFF262A38),
                    onPrimaryContainer = Color.White,
                    secondary = TvTokens.PrimaryRed,
                    onSecondary = Color.White,
                    background = TvTokens.Background,
                    onBackground = Color.White,
                    surface = TvTokens.Surface,
                    onSurface = Color.White,
                    surfaceVariant = TvTokens.SurfaceVariant,
                    onSurfaceVariant = Color(0xFFCCCCCC),
                    outline = Color(0x33FFFFFF)
                )
            ) {
                // TvAppShell reads LocalWatchContext.current for the watchlist and watch progress,
                // so it is composed inside this provider.
                WatchContextProvider(viewModel) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = TvTokens.Background
                    ) {
                        // onExitApp finishes the activity. The remote BACK command at the home
                        // screen takes a different route and only moves the task to the back.
                        TvAppShell(
                            viewModel = viewModel,
                            onExitApp = { finish() }
                        )
                    }
                }
            }
        }
    }

    /**
     * setIntent runs before super.onNewIntent. ComponentActivity's new-intent listeners, including
     * the one TvAppShell registers, are called from super, so by the time they run,
     * activity.intent already returns the new intent that the boot-launch effect reads.
     */
    override fun onNewIntent(intent: Intent) {
        // The shell reads the boot extras from the activity's intent.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Dismiss notification 999 once the TV UI comes to the foreground.
        // (In onResume, so also after a relaunch of the running activity.)
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.cancel(999)
        } catch (e: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops the link server started in onCreate. Any exception is swallowed, so teardown
            // goes on.
            TvDeviceLinkManager.stopTvServer()
        } catch (e: Exception) {}
    }
}

/**
 * Holds the whole shell state. Most values are created as a named MutableState object plus a
 * delegated var over that same object. The var is used in this composable, and the object is
 * handed to TvRemoteCommandCollector and the top-level helpers, so writes from every path reach
 * one source of truth. Every value uses remember, not rememberSaveable, so the state survives
 * recomposition but not recreation of the activity.
 */
@Composable
fun TvAppShell(
    viewModel: StreamingViewModel,
    onExitApp: () -> Unit
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // The activity is found by casting the composition context. If the context is some other
    // wrapper, activity is null, and moveTaskToBack and the collector's activity-based actions do
    // nothing.
    val activity = (context as? ComponentActivity) ?: (context as? Activity)
    // The shell always starts on HOME. Sidebar clicks, remote HOME and BACK, the top bar, logout
    // and onCategorySelected all write this state.
    val currentDestinationState = remember { mutableStateOf(TvNavDestination.HOME) }
    var currentDestination by currentDestinationState
    var isSidebarExpanded by remember { mutableStateOf(false) }
    // The detail selections (movie and series) open dialogs. The playing* states below open
    // full-screen players. Clearing one reveals whatever layer lies under it.
    val selectedDetailMovieState = remember { mutableStateOf<Movie?>(null) }
    var selectedDetailMovie by selectedDetailMovieState
    val selectedDetailSeriesState = remember { mutableStateOf<Series?>(null) }
    var selectedDetailSeries by selectedDetailSeriesState
    val playingLiveChannelState = remember { mutableStateOf<LiveChannel?>(null) }
    var playingLiveChannel by playingLiveChannelState
    val playingMovieState = remember { mutableStateOf<Movie?>(null) }
    var playingMovie by playingMovieState
    val playingShortSeriesState = remember { mutableStateOf<ShortSeries?>(null) }
    var playingShortSeries by playingShortSeriesState
    // When set, the PlayTube video outranks every other player in the render chain. For that
    // reason, callers that start another player usually clear it first.
    val playingTubeVideoState = remember { mutableStateOf<PlayTubeVideo?>(null) }
    var playingTubeVideo by playingTubeVideoState
    // While isSearching is true, the search screen replaces the destination screen.
    // currentDestination is kept and shows again when search closes.
    val isSearchingState = remember { mutableStateOf(false) }
    var isSearching by isSearchingState
    // Filled by the remote SEARCH command with a payload and passed to TvSearchScreen as its
    // initial query.
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    // Set by the top bar's logout action, which opens the link modal instead of logging out, and
    // cleared when the modal is dismissed.
    var showLoginLinkModal by remember { mutableStateOf(false) }

    val selectedProfile by viewModel.selectedProfile.collectAsState()
    val subscriptionStatus by viewModel.subscriptionStatus.collectAsState()
    // Case-insensitive exact match. "ACTIVE" counts as active, while "Active-trial" or an empty
    // status does not. The result is passed to the players as isPremiumUser.
    val isSubscriptionActive = remember(subscriptionStatus) { subscriptionStatus.equals("Active", ignoreCase = true) }

    val watchContext = LocalWatchContext.current
    val watchlist by watchContext.watchlist.collectAsState()

    val liveChannels by viewModel.channelsList.collectAsState()
    // Remembered with the list itself as the key, so this is the same list reference. It changes
    // whenever channelsList emits a new list.
    val allChannels = remember(liveChannels) { liveChannels }
    val isAutoPlayOnStartEnabled by viewModel.tvAutoPlayOnStart.collectAsState()
    // Guards auto-play so it fires at most once while the shell stays composed. For example,
    // channels first arrive empty and then as 20 items: the first channel plays, and later
    // emissions or toggles do not restart it.
    var hasTriggeredAutoPlay by remember { mutableStateOf(false) }

    LaunchedEffect(allChannels, isAutoPlayOnStartEnabled) {
        // All three conditions are needed. Without the non-empty check, first() would throw on the
        // initial empty list.
        if (isAutoPlayOnStartEnabled && !hasTriggeredAutoPlay && allChannels.isNotEmpty()) {
            hasTriggeredAutoPlay = true
            playingLiveChannel = allChannels.first()
        }
    }

    // Audio manager tracking
    val audioManager = remember {
        // Cast with as?, so a missing service gives null. The volume commands below then do
        // nothing through the safe calls.
        context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
    }

    val activeHostState by com.example.data.TvDeviceLinkManager.tvHostState.collectAsState()

    // Hide/Display auto pairing popup alert when changes happen
    val pairingStatusAlertMessageState = remember { mutableStateOf<String?>(null) }
    var pairingStatusAlertMessage by pairingStatusAlertMessageState
    val isPhoneActive = activeHostState.isPaired
    val connectedPhoneDeviceName = activeHostState.pairedClientName
    // Keyed on both the paired flag and the client name, so a new pairing or a renamed client
    // re-shows the message. Unpairing re-runs the effect with no action. If that cancels the 4.5 s
    // delay, the generic 5 s effect below still clears the message.
    LaunchedEffect(isPhoneActive, connectedPhoneDeviceName) {
        if (activeHostState.isPaired) {
            // A blank client name falls back to a generic label, so the pill never reads "Linked
            // to " with nothing after it.
            val activeName = activeHostState.pairedClientName.ifBlank { "Mobile Phone" }
            pairingStatusAlertMessage = "📱 Linked to $activeName"
            kotlinx.coroutines.delay(4500)
            pairingStatusAlertMessage = null
        }
    }

    // Display auto-launch visual hint if app was started on boot
    // (also when a boot relaunch reaches the running activity: onNewIntent sets the new intent)
    var launchIntent by remember { mutableStateOf((context as? Activity)?.intent) }
    // Keyed on the activity. The listener is added once per activity instance and removed on
    // dispose, so a recreated activity does not keep a stale callback.
    DisposableEffect(activity) {
        val listener = androidx.core.util.Consumer<android.content.Intent> { launchIntent = it }
        (activity as? ComponentActivity)?.addOnNewIntentListener(listener)
        onDispose { (activity as? ComponentActivity)?.removeOnNewIntentListener(listener) }
    }
    LaunchedEffect(launchIntent) {
        // The extra is read from the activity's intent, not from launchIntent. This is correct
        // because onNewIntent calls setIntent before the listeners fire.
        val currentActivity = context as? Activity
        val bootAutoLaunched = currentActivity?.intent?.getBooleanExtra("AUTO_LAUNCHED_ON_BOOT", false) ?: false
        if (bootAutoLaunched) {
            pairingStatusAlertMessage = "⚡ SwapnoFlix Auto-Started on TV Power-On"
            kotlinx.coroutines.delay(4000)
            // The alert is cleared only if it is still the boot message. A pairing or toast
            // message that replaced it within the 4 s is left for its own timer.
            if (pairingStatusAlertMessage?.startsWith("⚡") == true) {
                pairingStatusAlertMessage = null
            }
        }
    }

    // The collector is remembered once. This wrapper keeps it reading the latest channel list
    // instead of the list it was created with.
    val currentChannels = rememberUpdatedState(allChannels)
    // Built once with every shared state object. Because those objects are themselves remembered,
    // the collector and this composable always read and write the same instances.
    val remoteCommandCollector = remember {
        TvRemoteCommandCollector(
            currentChannels, focusManager, audioManager, viewModel, playingLiveChannelState, activity,
            playingMovieState, playingTubeVideoState, playingShortSeriesState, selectedDetailMovieState,
            selectedDetailSeriesState, isSearchingState, currentDestinationState, searchQueryState,
            pairingStatusAlertMessageState
        )
    }

    // Any alert still showing after 5 s is cleared.
    LaunchedEffect(pairingStatusAlertMessage) {
        // Keyed on the message text, so each different message restarts the 5 s timer. Setting an
        // equal string again does not restart it, because the key is unchanged.
        if (pairingStatusAlertMessage != null) {
            kotlinx.coroutines.delay(5000)
            pairingStatusAlertMessage = null
        }
    }

    // Keyed on Unit, so it runs once while the shell is composed. The catalogue loads are called
    // in order first. The toast collector then starts as a child coroutine, and the command
    // collection below keeps the effect alive until the shell leaves composition.
    LaunchedEffect(Unit) {
        // Pull Movies catalog for TV
        viewModel.loadMoviesFromGateway(forceRefresh = true)
        // Pull Series/TV catalog for TV
        viewModel.loadSeriesFromGateway(forceRefresh = true)
        // Pull Shorts series catalog for TV
        viewModel.loadShortsSeries()
        // Pull global/local Channels catalog for TV
        viewModel.loadLiveChannels()
        // Pull dynamic home layout joined collections
        viewModel.loadDynamicHomeLayout(forceRefresh = true)
        // Pull gateway media catalog
        viewModel.loadGatewayMediaCatalog()

        // Surface status messages from the view model as a floating alert
        launch {
            // Each event replaces whatever alert is showing; the effect below clears it.
            viewModel.tvToastEvents.collect { message ->
                pairingStatusAlertMessage = message
            }
        }

        // Remote commands sent from the linked phone; this collection never completes
        // Actions of the collector's vocabulary (APP, CAST, PLAYBACK, CHANNEL, VOLUME, TEXT, SLEEP_TIMER, KEY,
        // SEARCH without a payload) go on to TvRemoteCommandCollector.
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
                "PLAY_CHANNEL" -> currentChannels.value.firstOrNull { it.id == command.payload }?.let { playingTubeVideo = null; playingLiveChannel = it }
                "PLAY_MOVIE" -> viewModel.moviesList.value.firstOrNull { it.id == command.payload }?.let { playingTubeVideo = null; playingLiveChannel = null; playingMovie = it }
                "SEARCH" -> {
                    // Without a payload it is the collector's SEARCH, which reads value/extra.
                    if (command.payload == null) return@collect remoteCommandCollector.emit(command)
                    // The payload is known to be non-null here, because the null case returned to
                    // the collector above.
                    searchQuery = command.payload.orEmpty()
                    isSearching = true
                }
                "MESSAGE" -> pairingStatusAlertMessage = command.payload
                "HOME" -> {
                    // HOME closes every player, dialog and search, then resets the destination.
                    // After it, only the home screen and any open modal or alert remain.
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
                    // BACK removes exactly one layer per command, in the same order the players
                    // are drawn, then the detail dialogs, search and the destination. At home with
                    // nothing open, the task is moved to the back and the activity is not
                    // finished.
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
                else -> remoteCommandCollector.emit(command)
            }
        }
    }

    // Handle back button presses to close players, dialogs and search, return home, or exit
    BackHandler(enabled = false) {
        // Mirrors the remote BACK order, but the last step calls onExitApp, which finishes the
        // activity. With enabled = false, this handler does not consume system back presses.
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

    // Children of this Box are drawn in order, so the players, dialogs, alert and modal that
    // follow the Row are layered on top of the sidebar and content.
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
                // Recounted only when the notifications list changes. For example, five items with
                // two read give a badge of 3.
                val unreadNotificationsCount = remember(allNotifications) { allNotifications.count { !it.isRead } }
                // The title shows "Search" while searching, otherwise the destination label. The
                // notifications and profile actions both lead to SETTINGS.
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
                    // Search replaces only the content area. The sidebar and top bar stay, and
                    // picking a sidebar destination also sets isSearching to false.
                    if (isSearching) {
                        TvSearchScreen(
                            viewModel = viewModel,
                            onMovieClick = { selectedDetailMovie = it },
                            onSeriesClick = { selectedDetailSeries = it },
                            onLiveChannelClick = { playingLiveChannel = it },
                            onVideoClick = { playingTubeVideo = it },
                            query = searchQuery
                        )
                    } else {
                        when (currentDestination) {
                            // The callbacks are passed by position: movie details, series details,
                            // live channel, direct movie play, section key, then short series.
                            TvNavDestination.HOME -> TvHomeScreen(
                                viewModel,
                                { selectedDetailMovie = it },
                                { selectedDetailSeries = it },
                                { playingLiveChannel = it },
                                { playingMovie = it },
                                { sectionKey ->
                                    val shortSeries = viewModel.shortSeriesList.value.firstOrNull { it.id == sectionKey }
                                    // A section key is first matched against short-series ids.
                                    // Otherwise it is a "View all" title, which onCategorySelected
                                    // maps to its destination.
                                    if (shortSeries != null) {
                                        playingShortSeries = shortSeries
                                    } else {
                                        // Reached when the key matches no short-series id.
                                        // onCategorySelected then maps known section titles to
                                        // destinations and sends unknown ones to MOVIES.
                                        onCategorySelected(viewModel, playingShortSeriesState, currentDestinationState, sectionKey)
                                    }
                                },
                                { playingShortSeries = it }
                            )
                            // A picked channel opens the live player directly. No details dialog
                            // is shown for channels.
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
                                onVideoSelect = { tubeVideo ->
                                    playingTubeVideo = tubeVideo
                                }
                            )
                            // The PlayTube video is cleared first because it outranks the live
                            // player. onPrimaryChannelSelected may set it again when the channel's
                            // stream is a YouTube link.
                            TvNavDestination.LIVE_SPORTS -> TvLiveSportsScreen(
                                viewModel = viewModel,
                                onChannelSelected = { channel, serverChannels ->
                                    playingTubeVideo = null
                                    onPrimaryChannelSelected(viewModel, playingTubeVideoState, playingLiveChannelState, channel, serverChannels)
                                }
                            )
                            // Callbacks are passed by position: movie play, series details, live
                            // channel, PlayTube video, then a route string that openLearn ignores
                            // beyond switching to LEARN.
                            TvNavDestination.AI_ASSISTANT -> TvAiAssistantScreen(
                                viewModel,
                                { playingMovie = it },
                                { selectedDetailSeries = it },
                                { playingLiveChannel = it },
                                { playingTubeVideo = it },
                                { route -> openLearn(currentDestinationState, route) }
                            )
                            // onLessonPicked sends YouTube lectures to the PlayTube player.
                            // A lecture is wrapped as a Movie so it plays in the movie player with
                            // the lecture id as the movie id. The PlayTube video is cleared for
                            // the same precedence reason as live sports.
                            TvNavDestination.LEARN -> TvLearnScreen(
                                viewModel = viewModel,
                                onCourseSelected = { },
                                onLectureSelected = { course, lecture ->
                                    playingTubeVideo = null
                                    onLessonPicked(playingTubeVideoState, playingMovieState, course, lecture)
                                }
                            )
                            TvNavDestination.MY_LIST -> {
                                com.almerix.tv.screens.TvMyListScreen(
                                    viewModel = viewModel,
                                    onMovieClick = { selectedDetailMovie = it }
                                )
                            }
                            // Logging out from settings also returns to HOME, so the shell does
                            // not stay on the settings screen.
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
            // Only one player is drawn at a time, chosen in this order. Lower-ranked states that
            // are also set stay set. For example, if a PlayTube video and a channel are both set,
            // closing the video reveals the channel player.
            TvPlayTubePlayer(
                video = playingTubeVideo!!,
                onClose = { playingTubeVideo = null }
            )
        } else if (playingLiveChannel != null) {
            val playingChannel = playingLiveChannel!!
            val favoriteChannels by viewModel.favoriteChannels.collectAsState()
            // Favourite state is read from the collected set, so toggling it recomposes the player
            // with the new flag.
            val isFavorite = favoriteChannels.contains(playingChannel.id)
            // Arguments by position: stream URL, name, current programme, live flag true, channel
            // id, the full channel list, the current channel, a channel-change callback that swaps
            // playingLiveChannel (re-running this branch with the new channel), and a close
            // callback that clears it.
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
            // The progress callback reads playingMovie when it is called, so progress reported
            // after the movie is cleared is dropped.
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
                onBackClick = { playingShortSeries = null }
            )
        }

        // Movie details dialog
        if (selectedDetailMovie != null) {
            // The details dialog is drawn after the players, so it appears above any player that
            // is still open.
            val detailMovie = selectedDetailMovie!!
            val allMovies by viewModel.moviesList.collectAsState()
            // primaryCategory is the first token longer than two characters. For example, "Action
            // / Thriller" splits into "Action", "", "", "Thriller", giving "Action". "TV" has no
            // such token and falls back to the whole category. Up to 12 other movies matching
            // either test are kept. If none match, any 10 other movies are shown instead.
            val relatedMovies = remember(detailMovie.id, allMovies) {
                val primaryCategory = detailMovie.category
                    .split('/', ',', '•', ' ')
                    .firstOrNull { it.length > 2 } ?: detailMovie.category
                allMovies
                    .filter {
                        it.id != detailMovie.id &&
                            (it.category.contains(primaryCategory, ignoreCase = true) ||
                                it.category.equals(detailMovie.category, ignoreCase = true))
                    }
                    .distinctBy { it.id }
                    .take(12)
                    .ifEmpty { allMovies.filter { it.id != detailMovie.id }.take(10) }
            }
            // Membership is checked by id, so an equal movie with different fields still counts as
            // in the watchlist.
            val isInWatchlist = watchlist.any { it.id == detailMovie.id }
            TvMovieDetailsDialog(
                detailMovie,
                { selectedDetailMovie = null },
                {
                    // The dialog is cleared before playback starts, so closing the player returns
                    // straight to the content and not to the dialog.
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
                    // The episode becomes a Movie with id "seriesId_episodeId". For example,
                    // series "mb_123" with episode "e5" gives "mb_123_e5". The playback host then
                    // treats this as MovieBox, takes "123" as the subject id, gets season 1 by
                    // default and episode 5 from "_e5", as long as neither title contains an SxEy
                    // pattern.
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
            // The content stays composed during the exit animation after the message has turned
            // null, so it falls back to an empty string.
            val msg = pairingStatusAlertMessage ?: ""
            Row(
                modifier = Modifier
                    .neuRaised(cornerRadius = 24.dp, surfaceColor = Color(0xFF111111))
                    .border(1.1.dp, NeonPrimary.copy(alpha = 0.6f), RoundedCornerShape(24.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is chosen from the message's first character. Pairing messages start
                // with the phone emoji. The boot message, toasts and remote messages get the bolt
                // icon.
                Icon(
                    imageVector = if (msg.startsWith("📱")) NeonIcons.AddMobile else NeonIcons.Bolt,
                    contentDescription = null,
                    tint = NeonSecondary
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    text = msg,
                    style = com.example.ui.theme.StremTypography.titleSmall,
                    color = TvTokens.TextPrimary,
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

// Compose state readers and writers for the TV app shell, the TV key-event injector,
// and the click and back-press handlers that use them.

fun currentDestination(state: MutableState<TvNavDestination>): TvNavDestination = state.value

private fun isOverlayOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOverlayOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

/**
 * Builds one key-down and key-up pair and posts the work to the UI thread. If nothing has focus,
 * the decor view first requests focus. The pair goes through the activity, and if either event is
 * not handled, both are sent again straight to the decor view. A null activity does nothing. The
 * try only covers event creation and posting, not the work that later runs on the UI thread.
 */
fun injectTvKeyEvent(activity: Activity?, keyCode: Int) {
    try {
        val downEvent = KeyEvent(KeyEvent.ACTION_DOWN, keyCode)
        val upEvent = KeyEvent(KeyEvent.ACTION_UP, keyCode)
        if (activity != null) {
            activity.runOnUiThread {
                val decorView = activity.window?.decorView
                if (activity.currentFocus == null && decorView != null) {
                    decorView.requestFocus()
                }
                val downHandled = activity.dispatchKeyEvent(downEvent)
                val upHandled = activity.dispatchKeyEvent(upEvent)
                if (!downHandled || !upHandled) {
                    if (decorView != null) {
                        decorView.dispatchKeyEvent(downEvent)
                    }
                    if (decorView != null) {
                        decorView.dispatchKeyEvent(upEvent)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Key injection failures are ignored
    }
}

fun movieSelection(state: MutableState<Movie?>): Movie? = state.value

fun seriesSelection(state: MutableState<Series?>): Series? = state.value

fun liveChannelSelection(state: MutableState<LiveChannel?>): LiveChannel? = state.value

fun previewMovieSelection(state: MutableState<Movie?>): Movie? = state.value

fun shortSeriesSelection(state: MutableState<ShortSeries?>): ShortSeries? = state.value

fun playTubeSelection(state: MutableState<PlayTubeVideo?>): PlayTubeVideo? = state.value

// The writers these handlers call; each goes through the one setter of its state (see the
// state helpers further down).
fun setMovieSelection(state: MutableState<Movie?>, movie: Movie?) = state.setSelectedMovie(movie)

fun setSeriesSelection(state: MutableState<Series?>, series: Series?) = state.setSelectedSeries(series)

fun setLiveChannelSelection(state: MutableState<LiveChannel?>, channel: LiveChannel?) = state.setSelectedChannel(channel)

fun setPreviewMovieSelection(state: MutableState<Movie?>, movie: Movie?) = state.setSelectedMovie(movie)

fun setShortSeriesSelection(state: MutableState<ShortSeries?>, series: ShortSeries?) = state.setSelectedShortSeries(series)

fun setPlayTubeSelection(state: MutableState<PlayTubeVideo?>, video: PlayTubeVideo?) = state.setPlayTubeVideo(video)

fun navigateTo(state: MutableState<TvNavDestination>, destination: TvNavDestination) = state.setDestination(destination)

fun isSettingsOpen(state: MutableState<Boolean>): Boolean = state.value

fun setSettingsOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun currentQuery(state: MutableState<String>): String = state.value

private fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, isOpen: Boolean) {
    state.value = isOpen
}

fun currentLabel(state: MutableState<String>): String = state.value

/**
 * Removes one layer per call, checked top-down. For example, with a series dialog open on the
 * LIVE_TV destination, the first call clears the series and the second returns to HOME. Only a
 * call with nothing open at HOME reaches onExit.
 */
fun handleBackPress(
    onExit: () -> Unit,
    playTubeState: MutableState<PlayTubeVideo?>,
    shortSeriesState: MutableState<ShortSeries?>,
    liveChannelState: MutableState<LiveChannel?>,
    previewMovieState: MutableState<Movie?>,
    movieState: MutableState<Movie?>,
    seriesState: MutableState<Series?>,
    settingsOpenState: MutableState<Boolean>,
    destinationState: MutableState<TvNavDestination>
) {
    when {
        playTubeSelection(playTubeState) != null -> setPlayTubeSelection(playTubeState, null)
        shortSeriesSelection(shortSeriesState) != null -> setShortSeriesSelection(shortSeriesState, null)
        liveChannelSelection(liveChannelState) != null -> setLiveChannelSelection(liveChannelState, null)
        previewMovieSelection(previewMovieState) != null -> setPreviewMovieSelection(previewMovieState, null)
        movieSelection(movieState) != null -> setMovieSelection(movieState, null)
        seriesSelection(seriesState) != null -> setSeriesSelection(seriesState, null)
        isSettingsOpen(settingsOpenState) -> setSettingsOpen(settingsOpenState, false)
        currentDestination(destinationState) != TvNavDestination.HOME -> navigateTo(destinationState, TvNavDestination.HOME)
        else -> onExit()
    }
}

/**
 * Sets the destination first, then closes the settings flag, so both changes apply in the same
 * frame.
 */
fun navigateAndCloseSettings(destinationState: MutableState<TvNavDestination>, settingsOpenState: MutableState<Boolean>, dest: TvNavDestination) {
    navigateTo(destinationState, dest)
    setSettingsOpen(settingsOpenState, false)
}

// --- Event handlers used by the shell ---
fun onOverlayChanged(overlayState: MutableState<Boolean>, isOpen: Boolean) {
    setOverlayOpen(overlayState, isOpen)
}

fun openSettings(settingsOpenState: MutableState<Boolean>) {
    setSettingsOpen(settingsOpenState, true)
}

fun openSettingsFromMenu(destinationState: MutableState<TvNavDestination>) {
    navigateTo(destinationState, TvNavDestination.SETTINGS)
}

fun openSettingsFromShortcut(destinationState: MutableState<TvNavDestination>) {
    navigateTo(destinationState, TvNavDestination.SETTINGS)
}

fun openSearch(searchState: MutableState<Boolean>) {
    setSearchOpen(searchState, true)
}

fun selectMovie(movieState: MutableState<Movie?>, movie: Movie) {
    setMovieSelection(movieState, movie)
}

fun selectMovieFromRow(movieState: MutableState<Movie?>, movie: Movie) {
    setMovieSelection(movieState, movie)
}

fun selectSeries(seriesState: MutableState<Series?>, series: Series) {
    setSeriesSelection(seriesState, series)
}

fun selectLiveChannel(liveChannelState: MutableState<LiveChannel?>, channel: LiveChannel) {
    setLiveChannelSelection(liveChannelState, channel)
}

fun selectPreviewMovie(previewMovieState: MutableState<Movie?>, movie: Movie) {
    setPreviewMovieSelection(previewMovieState, movie)
}

/**
 * Maps a "View all" section title to a destination. "Shorts Series" opens the first short series
 * directly, or goes to PLAYTUBE when that list is empty. Titles not listed, including an empty
 * string, go to MOVIES.
 */
fun onCategorySelected(
    model: StreamingViewModel,
    shortSeriesState: MutableState<ShortSeries?>,
    destinationState: MutableState<TvNavDestination>,
    title: String
) {
    when (title) {
        "TV Series" -> navigateTo(destinationState, TvNavDestination.TV_SERIES)
        "Shorts Series" -> {
            val firstDrama = model.shortSeriesList.value.firstOrNull()
            if (firstDrama != null) {
                setShortSeriesSelection(shortSeriesState, firstDrama)
            } else {
                navigateTo(destinationState, TvNavDestination.PLAYTUBE)
            }
        }
        "Live Channels" -> navigateTo(destinationState, TvNavDestination.LIVE_TV)
        "Trending Movies" -> navigateTo(destinationState, TvNavDestination.MOVIES)
        "Top Picks" -> navigateTo(destinationState, TvNavDestination.MOVIES)
        "Continue Watching" -> navigateTo(destinationState, TvNavDestination.MY_LIST)
        else -> navigateTo(destinationState, TvNavDestination.MOVIES)
    }
}

fun selectShortSeries(shortSeriesState: MutableState<ShortSeries?>, series: ShortSeries) {
    setShortSeriesSelection(shortSeriesState, series)
}

fun selectLiveChannelFromGrid(liveChannelState: MutableState<LiveChannel?>, channel: LiveChannel) {
    setLiveChannelSelection(liveChannelState, channel)
}

fun selectMovieFromGrid(movieState: MutableState<Movie?>, movie: Movie) {
    setMovieSelection(movieState, movie)
}

fun selectSeriesFromGrid(seriesState: MutableState<Series?>, series: Series) {
    setSeriesSelection(seriesState, series)
}

fun selectPlayTubeVideo(playTubeState: MutableState<PlayTubeVideo?>, video: PlayTubeVideo) {
    setPlayTubeSelection(playTubeState, video)
}

/**
 * A YouTube link (checked case-insensitively) is wrapped as a PlayTubeVideo. The channel name
 * fills channelId, and the current programme fills channelName, with a fixed label if it is blank.
 * The function then returns before the server options are touched. Otherwise the channel plays
 * live, and its server list is published as name-to-URL pairs for TvMoviePlaybackHost's sports
 * path. An empty list leaves the earlier options in place.
 */
fun onPrimaryChannelSelected(
    model: StreamingViewModel,
    playTubeState: MutableState<PlayTubeVideo?>,
    liveChannelState: MutableState<LiveChannel?>,
    primaryChannel: LiveChannel,
    serverChannels: List<LiveChannel>
) {
    if (primaryChannel.streamUrl.contains("youtube.com", ignoreCase = true) || primaryChannel.streamUrl.contains("youtu.be", ignoreCase = true)) {
        setPlayTubeSelection(
            playTubeState,
            PlayTubeVideo(
                id = primaryChannel.id,
                channelId = primaryChannel.name,
                channelName = primaryChannel.currentProgram.ifBlank { "ExampleTV Sports" },
                title = "${primaryChannel.name} Live Sports Feed",
                description = "Live",
                duration = "LIVE",
                views = "Now",
                streamUrl = primaryChannel.streamUrl,
                category = "Sports",
                thumbnailUrl = primaryChannel.logoUrl,
            )
        )
        return
    }

    setLiveChannelSelection(liveChannelState, primaryChannel)
    if (serverChannels.isNotEmpty()) {
        model.setSportsServerOptions(serverChannels.map { it.name to it.streamUrl })
    }
}

fun onCourseSelected(course: EduCourse) {
    // No action on course selection
}

fun selectMovieFromSearch(previewMovieState: MutableState<Movie?>, movie: Movie) {
    setPreviewMovieSelection(previewMovieState, movie)
}

fun selectSeriesFromSearch(seriesState: MutableState<Series?>, series: Series) {
    setSeriesSelection(seriesState, series)
}

fun selectLiveChannelFromSearch(liveChannelState: MutableState<LiveChannel?>, channel: LiveChannel) {
    setLiveChannelSelection(liveChannelState, channel)
}

fun selectPlayTubeFromSearch(playTubeState: MutableState<PlayTubeVideo?>, video: PlayTubeVideo) {
    setPlayTubeSelection(playTubeState, video)
}

/**
 * The label is not used. Every call goes to LEARN.
 */
fun openLearn(destinationState: MutableState<TvNavDestination>, label: String) {
    navigateTo(destinationState, TvNavDestination.LEARN)
}

// The callbacks below are for the TV shell's course, movie, series and live channel
// screens, then the animated badge. The state helpers they use, declared further down:
//   fun MutableState<Movie?>.getPlayingMovie(): Movie?
//   fun MutableState<Boolean>.setBadgeVisible(visible: Boolean)
//   fun MutableState<TvNavDestination>.setDestination(destination: TvNavDestination)
//   fun MutableState<Movie?>.setSelectedMovie(movie: Movie?)
//   fun MutableState<Series?>.setSelectedSeries(series: Series?)
//   fun MutableState<LiveChannel?>.setSelectedChannel(channel: LiveChannel?)
//   fun MutableState<Movie?>.setPlayingMovie(movie: Movie?)
//   fun MutableState<ShortSeries?>.setSelectedShortSeries(series: ShortSeries?)
//   fun MutableState<PlayTubeVideo?>.setPlayTubeVideo(video: PlayTubeVideo?)

@Composable
fun AnimatedBadge(badgeText: MutableState<String?>) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = Color(0xEE14141E),
        border = BorderStroke(1.5.dp, Color(0xFF00E676)),
        shadowElevation = 16.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Small circle before the text
            Box(modifier = Modifier.size(10.dp).background(Color(0xFF00E676), CircleShape))
            Text(
                text = badgeText.value ?: "",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The URL is trimmed before the YouTube check, so stray spaces do not change the route. YouTube
 * lectures become PlayTube videos, titled "course • lecture", with the course poster. Any other
 * URL becomes a Movie keyed by the lecture id with a fixed release year. That Movie then goes
 * through TvMoviePlaybackHost's id- and URL-based sorting like any other movie.
 */
fun onLessonPicked(activePlayTubeVideo: MutableState<PlayTubeVideo?>, playingMovieState: MutableState<Movie?>, course: EduCourse, lecture: EduLecture) {
    val url = lecture.videoUrl.trim()
    if (url.contains("youtube.com", ignoreCase = true) || url.contains("youtu.be", ignoreCase = true)) {
        val ytVideo = PlayTubeVideo(
            id = lecture.id,
            title = "${course.title} • ${lecture.title}",
            channelName = course.instructorName,
            description = "Course Lesson: ${course.title}",
            duration = lecture.duration,
            views = "Lesson",
            streamUrl = url,
            category = "Education",
            thumbnailUrl = course.posterUrl
        )
        activePlayTubeVideo.setPlayTubeVideo(ytVideo)
    } else {
        val pseudoMovie = Movie(
            id = lecture.id,
            title = "${lecture.title} (${course.title})",
            dominantColorHex = Color(0xFF8B42F5),
            category = "SwapnoLearn",
            rating = course.rating,
            duration = lecture.duration,
            releaseYear = 2026,
            synopsis = "Course: ${course.title} • Instructor: ${course.instructorName}",
            cast = listOf(course.instructorName),
            streamUrl = url
        )
        playingMovieState.setPlayingMovie(pseudoMovie)
    }
}

fun onMoviePicked(selectedMovie: MutableState<Movie?>, movie: Movie) { selectedMovie.setSelectedMovie(movie) }

/**
 * Same order as the settings screen's logout: the view model logs out first, then the destination
 * returns to HOME.
 */
fun onLogOut(vm: StreamingViewModel, currentDestination: MutableState<TvNavDestination>) {
    vm.logout()
    currentDestination.setDestination(TvNavDestination.HOME)
}

fun clearPlayTubeVideo(activePlayTubeVideo: MutableState<PlayTubeVideo?>) { activePlayTubeVideo.setPlayTubeVideo(null) }
fun onToggleFavoriteChannel(vm: StreamingViewModel, channel: LiveChannel) { vm.toggleFavoriteChannel(channel.id) }
/**
 * Updates both the local playing state and the view model's own selection, so the shell and the
 * view model agree on the channel.
 */
fun onChannelSelected(vm: StreamingViewModel, currentLiveChannel: MutableState<LiveChannel?>, channel: LiveChannel) { currentLiveChannel.setSelectedChannel(channel); vm.selectLiveChannel(channel) }
fun clearLiveChannel(currentLiveChannel: MutableState<LiveChannel?>) { currentLiveChannel.setSelectedChannel(null) }

/**
 * Progress is stored against the playing movie's id; progress reported when no movie is playing is
 * dropped.
 */
fun onPlaybackProgress(state: WatchContextState, playingMovieState: MutableState<Movie?>, progress: Float, currentTimeMs: Long, durationMs: Long) { val selected = playingMovieState.getPlayingMovie() ?: return; state.updateContinueWatchingProgress(selected.id, progress) }

fun clearPlayingMovie(playingMovieState: MutableState<Movie?>) { playingMovieState.setPlayingMovie(null) }
fun clearShortSeries(selectedShortSeries: MutableState<ShortSeries?>) { selectedShortSeries.setSelectedShortSeries(null) }

fun onNextMovie(selectedMovie: MutableState<Movie?>, nextMovie: Movie) { selectedMovie.setSelectedMovie(nextMovie) }

/**
 * The details selection is cleared before playback is set, so closing the player does not reopen
 * the dialog.
 */
fun playMovie(movie: Movie, selectedMovie: MutableState<Movie?>, playingMovieState: MutableState<Movie?>) { selectedMovie.setSelectedMovie(null); playingMovieState.setPlayingMovie(movie) }

fun onToggleWatchlist(state: WatchContextState, movie: Movie) { state.toggleWatchlist(movie) }

fun clearSelectedMovie(state: MutableState<Movie?>) { state.setSelectedMovie(null) }
fun clearSelectedSeries(state: MutableState<Series?>) { state.setSelectedSeries(null) }

/**
 * An episode id that already starts with "mb_" or contains "_s" is kept as it is. Any other id is
 * rebuilt as "seriesId_sN_eM". For example, series "mb_77" with episode id "9", season 2, episode
 * 3 gives "mb_77_s2_e3". The title "... - S2E3: ..." then lets the playback host read season 2 and
 * episode 3 from its SxEy pattern, and subject id "77".
 */
fun onEpisodePicked(series: Series, selectedSeries: MutableState<Series?>, playingMovieState: MutableState<Movie?>, episode: Episode) {
    val pseudoMovie = Movie(
        id = if (episode.id.startsWith("mb_") || episode.id.contains("_s")) episode.id else "${series.id}_s${episode.season}_e${episode.episodeNumber}",
        title = "${series.title} - S${episode.season}E${episode.episodeNumber}: ${episode.title}",
        dominantColorHex = series.colorAccent,
        category = series.category,
        rating = series.rating,
        duration = episode.duration,
        releaseYear = 2024,
        synopsis = "Playing Season ${episode.season} Episode ${episode.episodeNumber} of ${series.title}.",
        cast = series.cast,
        streamUrl = episode.streamUrl
    )
    selectedSeries.setSelectedSeries(null)
    playingMovieState.setPlayingMovie(pseudoMovie)
}

fun hideBadge(badgeVisible: MutableState<Boolean>) { badgeVisible.setBadgeVisible(false) }

/*
 * Movie playback host composable: resolves stream sources for a movie and
 * shows either the player or a status screen.
 */
@Composable
fun TvMoviePlaybackHost(
    movie: Movie,
    viewModel: StreamingViewModel,
    showControls: Boolean,
    onProgressUpdate: (Float, Long, Long) -> Unit,
    onClosePlayer: () -> Unit
) {
    // Trailing slashes are removed so that joining a path that starts with "/" gives exactly one
    // slash. A blank configured base falls back to the view model's default.
    val gatewayBase = viewModel.gatewayBaseUrl.trimEnd('/').takeIf { it.isNotBlank() }
        ?: StreamingViewModel.DEFAULT_GATEWAY_BASE_URL

    val movieId = movie.id
    // Every resolution state is keyed on the movie id, so switching movies starts from a fresh
    // spinner with no old sources or error.
    var resolvedStreamUrl by remember(movieId) { mutableStateOf<String?>(null) }
    var resolvedSubtitlesList by remember(movieId) { mutableStateOf<List<CaptionTrack>>(emptyList()) }
    var resolvedSourcesList by remember(movieId) { mutableStateOf<List<StreamSource>>(emptyList()) }
    var isResolvingStream by remember(movieId) { mutableStateOf(true) }
    var resolutionError by remember(movieId) { mutableStateOf<String?>(null) }
    // Retry increments this counter. It is one of the resolution effect's keys, so each increment
    // re-runs the whole resolution.
    var retryAttempt by remember(movieId) { mutableIntStateOf(0) }

    var playAsYouTube by remember(movieId) { mutableStateOf<PlayTubeVideo?>(null) }

    // Matches one specific title by name or by two fixed ids. Such a movie is never MovieBox,
    // skips the direct-link branch and uses a fixed share id below.
    val isAnimal = movie.title.equals("Animal", ignoreCase = true) || movie.id == "47" || movie.id == "mov_animal"
    val isSports = movie.id.startsWith("sports_") || movie.id.startsWith("sport_") || movie.id.startsWith("toffee_") || movie.id.startsWith("hl_") || movie.category.contains("Sports", ignoreCase = true)
    // Only sports items can be live. An item counts as live when its duration reads "LIVE" or its
    // URL looks like HLS or a live API path. Live items skip the web-series branch and are
    // labelled as the primary live source.
    val isLiveStream = isSports && (movie.duration.equals("LIVE", ignoreCase = true) || movie.streamUrl.contains(".m3u8", ignoreCase = true) || movie.streamUrl.contains("/api/live/", ignoreCase = true))
    // Anything marked as the fixed title or as sports is never MovieBox. Otherwise an "mb_"
    // prefix, an all-digit id of at least six characters, or certain URL markers select it. For
    // example, "123456" qualifies and "12345" does not.
    val isMovieBox = !isAnimal && !isSports && (movie.id.startsWith("mb_") || (movie.id.all { it.isDigit() } && movie.id.length >= 6) || movie.streamUrl.contains("/external/") || movie.streamUrl.contains("/stream/mb_") || movie.streamUrl.contains("aoneroom.com") || movie.streamUrl.contains("hakunaymatata.com"))

    LaunchedEffect(movieId, movie.streamUrl, retryAttempt) {
        // All outputs except resolvedStreamUrl are reset at the start. The old URL is never played
        // during a retry, because isResolvingStream outranks the player branch until a new result
        // is set.
        isResolvingStream = true
        resolutionError = null
        playAsYouTube = null
        resolvedSubtitlesList = emptyList()
        resolvedSourcesList = emptyList()

        val rawStreamUrl = movie.streamUrl.trim()
        val actualRawUrl = rawStreamUrl.ifBlank { movie.trailerUrl.trim() }

        // 1. Check YouTube route
        val isYouTubeVideo = rawStreamUrl.contains("youtube.com", ignoreCase = true) || rawStreamUrl.contains("youtu.be", ignoreCase = true)
        // YouTube URLs go to the PlayTube player instead of TvVideoPlayer. The render step checks
        // playAsYouTube first.
        if (isYouTubeVideo) {
            playAsYouTube = PlayTubeVideo(
                id = movie.id,
                title = movie.title,
                channelName = movie.cast.firstOrNull() ?: movie.category,
                description = movie.synopsis,
                duration = movie.duration,
                date = movie.releaseYear.toString(),
                streamUrl = actualRawUrl,
                category = movie.category,
                thumbnailUrl = movie.imgUrl
            )
            isResolvingStream = false
            return@LaunchedEffect
        }

        // 1.5 Resolve sports / web series / highlights content
        val isHoichoi = movie.id.startsWith("hc_") || rawStreamUrl.contains("/hoichoi/")
        val isToffee = movie.id.startsWith("tf_") || movie.id.startsWith("toffee_") || rawStreamUrl.contains("/toffee/")
        val isHighlight = movie.id.startsWith("hl_") || movie.id.contains("highlight")

        // Each removePrefix strips at most one match, and later steps see the result, so stacked
        // prefixes fold down. For example, "sports_tf_x" loses "sports_" and then "tf_", giving
        // "x". The stripped id is used only for the VOD HLS path below.
        val actualId = movie.id
            .removePrefix("sports_toffee_")
            .removePrefix("toffee_hl_")
            .removePrefix("hl_toffee_")
            .removePrefix("tf_mini_")
            .removePrefix("toffee_mini_")
            .removePrefix("tf_series_")
            .removePrefix("toffee_series_")
            .removePrefix("sports_")
            .removePrefix("sport_")
            .removePrefix("toffee_")
            .removePrefix("tf_")
            .removePrefix("hl_")
            .removePrefix("mini_")

        val isWebSeriesOrHoichoi = isHoichoi || isToffee || isHighlight
        if (isWebSeriesOrHoichoi && !isLiveStream) {
            val webGatewaySources: List<StreamSource> = withContext(Dispatchers.IO) {
                emptyList()
            }

            val ytSource = webGatewaySources.find { it.format == "YOUTUBE" || (it.url ?: "").contains("youtube.com", ignoreCase = true) || (it.url ?: "").contains("youtu.be", ignoreCase = true) }
            if (ytSource != null) {
                playAsYouTube = PlayTubeVideo(
                    id = movie.id,
                    title = movie.title,
                    channelName = movie.cast.firstOrNull() ?: movie.category,
                    description = movie.synopsis,
                    duration = movie.duration,
                    date = movie.releaseYear.toString(),
                    streamUrl = ytSource.url ?: "",
                    category = movie.category,
                    thumbnailUrl = movie.imgUrl
                )
                isResolvingStream = false
                return@LaunchedEffect
            } else if (webGatewaySources.isNotEmpty()) {
                resolvedSourcesList = webGatewaySources
                resolvedStreamUrl = webGatewaySources.first().url
                isResolvingStream = false
                return@LaunchedEffect
            }
        }

        // Direct gateway path for sports, Hoichoi, Toffee and highlights
        if (isSports || isHoichoi || isToffee || isHighlight) {
            // A playback path is rewritten to a stream path. For example, "/api/x/playback/9"
            // becomes "/api/x/stream/9", and the gateway base is added unless the URL is already
            // absolute. Hoichoi items fall back to an endpoint built from the full movie id, and
            // Toffee and highlight items to one built from the stripped id.
            val liveUrl = if (rawStreamUrl.contains("/playback/")) {
                val streamPath = rawStreamUrl.replace("/playback/", "/stream/")
                if (streamPath.startsWith("http")) streamPath else gatewayBase + streamPath
            } else if (rawStreamUrl.startsWith("http://") || rawStreamUrl.startsWith("https://")) {
                rawStreamUrl
            } else if (rawStreamUrl.startsWith("/")) {
                gatewayBase + rawStreamUrl
            } else if (isHoichoi) {
                "${gatewayBase}/api/hoichoi/stream/${movie.id}"
            } else if (isToffee || isHighlight) {
                "${gatewayBase}/api/toffee/vod/hls/${actualId}/master.m3u8"
            } else ""

            if (liveUrl.isNotBlank()) {
                // Reads the server options once from the view model (as set by
                // onPrimaryChannelSelected). It does not observe them, so later changes do not
                // re-run resolution. Unnamed entries become "Server n", counted from 1.
                val rawOptions = viewModel.sportsServerOptions.value
                val dynamicSources = rawOptions.mapIndexed { idx, (name, url) ->
                    val sName = name.ifBlank { "Server ${idx + 1}" }
                    val fmt = if (url.contains(".m3u8")) "HLS" else "MP4"
                    StreamSource(sName, "HD", fmt, url)
                }.toMutableList()

                // When the built URL is already one of the server options, that list is used
                // unchanged. Otherwise a primary entry is inserted at index 0. For example,
                // options [A→u1] and liveUrl u2 give [primary→u2, A→u1].
                val existingIdx = dynamicSources.indexOfFirst { it.url == liveUrl }
                if (existingIdx >= 0) {
                    resolvedSourcesList = dynamicSources
                    resolvedStreamUrl = liveUrl
                    isResolvingStream = false
                    return@LaunchedEffect
                }

                val sourceName = if (isLiveStream) "Live HD (Primary)" else "Highlights HD"
                dynamicSources.add(0, StreamSource(
                    sourceName = sourceName,
                    resolution = "1080p, 720p",
                    format = if (liveUrl.contains(".m3u8")) "HLS" else "MP4",
                    url = liveUrl
                ))

                resolvedSourcesList = dynamicSources
                resolvedStreamUrl = liveUrl
                isResolvingStream = false
                return@LaunchedEffect
            }
        }

        // 2. Resolve Google Drive, direct links and gateway share ids for non-MovieBox titles
        if (!isMovieBox) {
            // A Drive link is routed through the gateway's Drive endpoint using the id between
            // "/d/" and the next "/". For example, ".../file/d/ABC/view" gives "ABC". A blank id
            // keeps the raw URL.
            val directUrl = if (rawStreamUrl.contains("drive.google.com/file/d/", ignoreCase = true)) {
                val fileId = rawStreamUrl.substringAfter("/d/").substringBefore("/")
                if (fileId.isNotBlank()) "$gatewayBase/api/drive/stream/$fileId" else rawStreamUrl
            } else if (rawStreamUrl.startsWith("http://") || rawStreamUrl.startsWith("https://")) {
                rawStreamUrl
            } else {
                ""
            }

            // These URLs are left for the share-id branch below instead of being played as direct
            // links.
            val isAlreadyStreamable = rawStreamUrl.contains("/stream/") || rawStreamUrl.contains("/download/") || rawStreamUrl.contains("terabox.com/s/") || rawStreamUrl.contains("1024terabox.com/s/")
            // Direct play needs an absolute URL that is not a gateway stream or download link,
            // that does not belong to the fixed title, and that does not point at external
            // downloads.
            if (directUrl.isNotBlank() && !isAlreadyStreamable && !isAnimal && !directUrl.contains("/external/downloads")) {
                resolvedSourcesList = listOf(
                    StreamSource(
                        sourceName = "1080p HD (Direct)",
                        resolution = "1080p, 720p, 480p",
                        format = if (directUrl.contains(".m3u8")) "HLS" else "MP4",
                        url = directUrl
                    )
                )
                resolvedStreamUrl = directUrl
                isResolvingStream = false
                return@LaunchedEffect
            }

            // The share id is chosen in this order: the fixed title's literal; the segment after
            // "/stream/" or "/download/" in non-API URLs; the movie id itself when it has at least
            // eight characters, is not "mov_" or "hc_" prefixed and is not all digits; otherwise
            // the part after "/s/" in a share link. For example, ".../stream/XYZ/master.m3u8?a=1"
            // gives "XYZ".
            var teraShareId = if (isAnimal) {
                "1sjOqjs5mw9iyfGH963TDYg"
            } else if (rawStreamUrl.contains("/stream/") && !rawStreamUrl.contains("/api/")) {
                rawStreamUrl.substringAfter("/stream/").substringBefore("/").substringBefore("?").trim()
            } else if (rawStreamUrl.contains("/download/") && !rawStreamUrl.contains("/api/")) {
                rawStreamUrl.substringAfter("/download/").substringBefore("?").trim()
            } else if (!rawStreamUrl.contains("terabox.com/s/") && !rawStreamUrl.contains("1024terabox.com/s/")) {
                if (movie.id.length >= 8 && !movie.id.startsWith("mov_") && !movie.id.startsWith("hc_") && movie.id.any { !it.isDigit() }) {
                    movie.id.trim()
                } else {
                    ""
                }
            } else {
                rawStreamUrl.substringAfter("/s/").substringBefore("?").substringBefore("/").trim()
            }

            // One share id yields five sources: adaptive master, three fixed HLS renditions and a
            // direct download. The adaptive master starts playing.
            if (teraShareId.isNotBlank()) {
                val prefix = gatewayBase
                val hlsMaster = "$prefix/stream/$teraShareId/master.m3u8"
                val hls720 = "$prefix/stream/$teraShareId/720.m3u8"
                val hls480 = "$prefix/stream/$teraShareId/480.m3u8"
                val hls360 = "$prefix/stream/$teraShareId/360.m3u8"
                val downloadUrl = "$prefix/download/$teraShareId"

                resolvedSourcesList = listOf(
                    StreamSource("Auto (Adaptive HLS)", "1080p, 720p, 480p", "HLS", hlsMaster),
                    StreamSource("720p HD", "720p", "HLS", hls720),
                    StreamSource("480p SD", "480p", "HLS", hls480),
                    StreamSource("360p Fast", "360p", "HLS", hls360),
                    StreamSource("Direct MP4", "Original", "MP4", downloadUrl)
                )
                resolvedStreamUrl = hlsMaster
                isResolvingStream = false
                return@LaunchedEffect
            }

            // The last resort is a relative stream path on the gateway, or a non-YouTube trailer
            // URL. If neither exists, the error screen is shown with Retry.
            val fallbackUrl = if (rawStreamUrl.startsWith("/")) {
                gatewayBase + rawStreamUrl
            } else if (movie.trailerUrl.isNotBlank() && !movie.trailerUrl.contains("youtube", ignoreCase = true) && !movie.trailerUrl.contains("youtu.be", ignoreCase = true)) {
                movie.trailerUrl
            } else {
                ""
            }

            if (fallbackUrl.isNotBlank()) {
                resolvedSourcesList = listOf(
                    StreamSource("1080p HD", "HD", "Auto", fallbackUrl)
                )
                resolvedStreamUrl = fallbackUrl
            } else {
                resolutionError = "Stream source is currently offline or unavailable for '${movie.title}'."
            }
            isResolvingStream = false
            return@LaunchedEffect
        }

        // 3. MovieBox resolver
        try {
            val mbIdRaw = movie.id.removePrefix("mb_")
            // The subject id is chosen in this order: the subject_id query value, the id before
            // "_s", the id after "/stream/mb_" in the URL, then the id before the first "_". For
            // example, "...?subject_id=555&x=1" gives "555".
            val resolvedMbId = if (rawStreamUrl.contains("subject_id=")) {
                rawStreamUrl.substringAfter("subject_id=").substringBefore("&").trim()
            } else if (mbIdRaw.contains("_s")) {
                mbIdRaw.substringBefore("_s")
            } else if (rawStreamUrl.contains("/stream/mb_")) {
                rawStreamUrl.substringAfter("/stream/mb_").substringBefore("/").substringBefore("?").substringBefore("_")
            } else {
                mbIdRaw.substringBefore("_")
            }

            // The season and episode come from the first case-sensitive "S<n>E<n>" in the title.
            // Otherwise they are read from "_s" and "_e" in the id, and otherwise default to 1.
            // For example, "77_s2_e3" gives season 2 and episode 3. In "77_e3_x" the text after
            // "_e" is "3_x", which does not parse, so the episode becomes 1.
            val titleSeMatch = Regex("S(\\d+)E(\\d+)").find(movie.title, 0)
            val season = titleSeMatch?.groupValues?.get(1)?.toIntOrNull() ?: if (mbIdRaw.contains("_s")) mbIdRaw.substringAfter("_s").substringBefore("_e").toIntOrNull() ?: 1 else 1
            val episode = titleSeMatch?.groupValues?.get(2)?.toIntOrNull() ?: if (mbIdRaw.contains("_e")) mbIdRaw.substringAfter("_e").toIntOrNull() ?: 1 else 1

            val (webSources, captionsResponse) = viewModel.resolveMovieBoxWebStreams(resolvedMbId, season, episode)
            if (webSources.isNotEmpty()) {
                // Prefers a 1080/FHD label, then 720/HD, then 480/360, skipping 4K/2160 at each
                // tier. After that it takes any HLS source, then the first source. For example,
                // labels ["2160p", "720p"] pick "720p". ["4K HD"] fails all three tiers and is
                // picked only if it is HLS or first.
                val selectedSource = webSources.find { it.displayResolution.lowercase(Locale.ROOT).let { r -> (r.contains("1080") || r.contains("fhd")) && !r.contains("4k") && !r.contains("2160") } }
                    ?: webSources.find { it.displayResolution.lowercase(Locale.ROOT).let { r -> (r.contains("720") || r.contains("hd")) && !r.contains("4k") && !r.contains("2160") } }
                    ?: webSources.find { it.displayResolution.lowercase(Locale.ROOT).let { r -> (r.contains("480") || r.contains("360")) && !r.contains("4k") && !r.contains("2160") } }
                    ?: webSources.find { it.format.equals("HLS", ignoreCase = true) || (it.url?.contains(".m3u8") == true) }
                    ?: webSources.first()

                resolvedStreamUrl = selectedSource.url
                resolvedSubtitlesList = captionsResponse.captions
                resolvedSourcesList = webSources
                isResolvingStream = false
                return@LaunchedEffect
            }

            // With no web sources, an absolute stream URL is played as it is, without subtitles or
            // a server list. A relative URL gives the error screen.
            if (rawStreamUrl.startsWith("http://") || rawStreamUrl.startsWith("https://")) {
                resolvedStreamUrl = rawStreamUrl
            } else {
                resolutionError = "No stream source available from the gateway for '${movie.title}'."
            }
            isResolvingStream = false

        } catch (e: Exception) {
            resolutionError = "Failed to resolve stream: ${e.message}"
            isResolvingStream = false
        }
    }

    when {
        // Rendering follows the effect's outputs in a fixed order: YouTube handoff, spinner,
        // error, then the player once a URL is set. Both Cancel and Back to Catalog call
        // onClosePlayer, and leaving composition cancels any resolution still running.
        playAsYouTube != null -> {
            TvPlayTubePlayer(
                video = playAsYouTube!!,
                onClose = onClosePlayer
            )
        }
        isResolvingStream -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF07080E)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        color = TvTokens.PrimaryRed,
                        modifier = Modifier.size(48.dp),
                        strokeWidth = 3.dp
                    )
                    Text(
                        "Connecting Stream...",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        movie.title,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    TvButton(
                        text = "Cancel",
                        primary = false,
                        onClick = onClosePlayer
                    )
                }
            }
        }
        resolutionError != null -> {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF07080E))
                    .padding(32.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        tint = TvTokens.PrimaryRed,
                        modifier = Modifier.size(54.dp)
                    )
                    Text(
                        "Stream Connection Notice",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        resolutionError ?: "Unable to stream title.",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Changes one of the resolution effect's keys, so all resolution steps run
                        // again from the top for the same movie.
                        TvButton(
                            text = "Retry",
                            icon = Icons.Filled.Refresh,
                            primary = true,
                            onClick = { retryAttempt++ }
                        )
                        TvButton(
                            text = "Back to Catalog",
                            primary = false,
                            onClick = onClosePlayer
                        )
                    }
                }
            }
        }
        else -> {
            val streamUrl = resolvedStreamUrl
            if (streamUrl != null) {
                // showControls (the shell's subscription flag) is passed as isPremiumUser. The
                // server options and subtitles come from whichever resolution branch succeeded.
                TvVideoPlayer(
                    url = streamUrl,
                    title = movie.title,
                    subtitle = "${movie.releaseYear} • ${movie.category}",
                    isLive = isLiveStream,
                    movieId = movie.id,
                    onClose = onClosePlayer,
                    onProgressUpdate = onProgressUpdate,
                    isPremiumUser = showControls,
                    externalSubtitles = resolvedSubtitlesList,
                    serverOptions = resolvedSourcesList
                )
            }
        }
    }
}

private fun readPlaybackText(state: MutableState<String>): String = state.value

private fun readCaptionTracks(state: MutableState<List<CaptionTrack>>): List<CaptionTrack> = state.value

private fun readStreamSources(state: MutableState<List<StreamSource>>): List<StreamSource> = state.value

private fun readPlaybackFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPlaybackFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlaybackTitle(state: MutableState<String>): String = state.value

private fun readPlaybackCounter(state: MutableIntState): Int = state.intValue

private fun readPlayTubeVideo(state: MutableState<PlayTubeVideo>): PlayTubeVideo = state.value

private fun incrementPlaybackCounter(state: MutableIntState) {
    setPlaybackCounter(state, readPlaybackCounter(state) + 1)
}

/**
 * These extension setters are the single write path for the helpers above. Each only assigns
 * value, so any composable reading the same state object recomposes.
 */
fun MutableState<TvNavDestination>.setDestination(destination: TvNavDestination) {
    value = destination
}

fun MutableState<Movie?>.setSelectedMovie(movie: Movie?) {
    value = movie
}

fun MutableState<Series?>.setSelectedSeries(series: Series?) {
    value = series
}

fun MutableState<LiveChannel?>.setSelectedChannel(channel: LiveChannel?) {
    value = channel
}

fun MutableState<Movie?>.setPlayingMovie(movie: Movie?) {
    value = movie
}

/**
 * onPlaybackProgress reads this; a null result makes it drop the progress update.
 */
fun MutableState<Movie?>.getPlayingMovie(): Movie? = value

fun MutableState<Boolean>.setBadgeVisible(visible: Boolean) {
    value = visible
}

fun MutableState<ShortSeries?>.setSelectedShortSeries(series: ShortSeries?) {
    value = series
}

private fun setSelectedPlayTubeVideo(state: MutableState<PlayTubeVideo>, video: PlayTubeVideo) {
    state.value = video
}

private fun setShellText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readUserProfile(state: State<UserProfile>): UserProfile = state.value

private fun readShellText(state: State<String>): String = state.value

private fun readMovies(state: State<List<Movie>>): List<Movie> = state.value

private fun readLiveChannels(state: State<List<LiveChannel>>): List<LiveChannel> = state.value

private fun readShellFlag(state: State<Boolean>): Boolean = state.value

private fun readTvHostInfo(state: State<TvDeviceLinkManager.TvHostInfo>): TvDeviceLinkManager.TvHostInfo = state.value

private fun setShellMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readNotifications(state: State<List<NotificationItem>>): List<NotificationItem> = state.value

private fun readStringSet(state: State<Set<String>>): Set<String> = state.value

private fun readMovieList(state: State<List<Movie>>): List<Movie> = state.value

private fun setPlaybackText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setCaptionTracks(state: MutableState<List<CaptionTrack>>, list: List<CaptionTrack>) {
    state.value = list
}

private fun setStreamSources(state: MutableState<List<StreamSource>>, list: List<StreamSource>) {
    state.value = list
}

private fun setPlaybackTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPlaybackCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Used by onLessonPicked, clearPlayTubeVideo and setPlayTubeSelection. Passing null closes the
 * PlayTube player and reveals the next player in the render chain.
 */
fun MutableState<PlayTubeVideo?>.setPlayTubeVideo(video: PlayTubeVideo?) {
    value = video
}

private fun negateFirst(value: Int): Int = -value

private fun negateSecond(value: Int): Int = -value
