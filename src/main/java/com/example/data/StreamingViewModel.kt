/*
 * Each screen reads a read-only StateFlow backed by a private MutableStateFlow, and loaders write
 * those flows from the IO dispatcher, mostly through launchLoad. Gateway loaders return at once
 * when their flow already holds data, unless forceRefresh is set. Two loaders share moviesList and
 * merge it by id, so the first copy of a repeated id wins. One SharedPreferences file backs the
 * settings, favourite channels, liked shorts, login flags and the watch context, and the setters
 * change the flow before they write the key. Phone sign-in runs through separate helpers that
 * receive this view model.
 */
package com.example.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.SupabaseProvider
import com.example.supabase
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.postgrest.from
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one view model. Catalogs come from the content gateway at [gatewayBaseUrl] (a setting,
 * blank by default so the code's fallback "https://gateway.example" stands); the account, courses
 * and PlayTube videos come from Supabase. A failed load keeps the lists as they were and sends a
 * message on [tvToastEvents]. Loaders are fire-and-forget; the returned Job is only for awaiting.
 */
class StreamingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Opened once at construction. Every persisted key in the companion object, plus is_logged_in,
     * user_email and remembered_me, lives in this one file.
     */
    val prefs: SharedPreferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Runs after prefs and before the properties below are initialised, so the provider has a
        // context before any Supabase loader can be called.
        SupabaseProvider.appContext = application.applicationContext
    }

    /** The gateway setting as stored; blank means the code's own fallback. */
    val gatewayBaseUrl: String
        get() = prefs.getString(KEY_GATEWAY_BASE_URL, "").orEmpty().trim()

    /**
     * Drops trailing slashes so gatewayGet can append paths that start with "/": a setting ending
     * in "/" gives one slash before "api", not two. A setting that is blank after trimming yields
     * DEFAULT_GATEWAY_BASE_URL.
     */
    private val gatewayBase: String
        get() = gatewayBaseUrl.trimEnd('/').ifBlank { DEFAULT_GATEWAY_BASE_URL }

    /** A host setting of "swapnoflix_prefs"; blank or missing gives the code's own url. */
    fun hostSetting(key: String, default: String): String =
        prefs.getString(key, null)?.trim()?.trimEnd('/').orEmpty().ifBlank { default }

    /**
     * Shared by every gateway call. A connect over 10 s or a read stall over 15 s fails the call
     * with an IOException, which the caller's catch turns into a toast.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // ── Toasts ──────────────────────────────────────────────────────────────
    private val toastChannel = Channel<String>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each message to one collector only; messages sent while nothing collects
     * wait in the buffer.
     */
    val tvToastEvents: Flow<String> = toastChannel.receiveAsFlow()

    private fun toast(message: String) {
        // trySend never suspends, so toast can be called from any thread; when the buffer is full
        // the message is dropped and the loader is not blocked.
        toastChannel.trySend(message)
    }

    // ── Settings screen choices (persisted) ─────────────────────────────────
    private val _tvTheme = MutableStateFlow(prefs.getString(KEY_TV_THEME, "Cinema Dark") ?: "Cinema Dark")
    val tvTheme: StateFlow<String> = _tvTheme.asStateFlow()

    private val _tvAutoPlayOnStart = MutableStateFlow(prefs.getBoolean(KEY_TV_AUTO_PLAY, false))
    val tvAutoPlayOnStart: StateFlow<Boolean> = _tvAutoPlayOnStart.asStateFlow()

    /**
     * The flow updates first so the screen changes at once; apply writes the key to disk
     * asynchronously.
     */
    fun setTvTheme(theme: String) {
        _tvTheme.value = theme
        prefs.edit().putString(KEY_TV_THEME, theme).apply()
    }

    fun setTvAutoPlayOnStart(enabled: Boolean) {
        _tvAutoPlayOnStart.value = enabled
        prefs.edit().putBoolean(KEY_TV_AUTO_PLAY, enabled).apply()
    }

    // ── Catalog state ───────────────────────────────────────────────────────
    private val _moviesList = MutableStateFlow<List<Movie>>(emptyList())
    val moviesList: StateFlow<List<Movie>> = _moviesList.asStateFlow()

    private val _seriesList = MutableStateFlow<List<Series>>(emptyList())
    val seriesList: StateFlow<List<Series>> = _seriesList.asStateFlow()

    private val _shortSeriesList = MutableStateFlow<List<ShortSeries>>(emptyList())
    val shortSeriesList: StateFlow<List<ShortSeries>> = _shortSeriesList.asStateFlow()

    private val _channelsList = MutableStateFlow<List<LiveChannel>>(emptyList())
    val channelsList: StateFlow<List<LiveChannel>> = _channelsList.asStateFlow()

    private val _dynamicHomeLayout = MutableStateFlow<HomeLayout?>(null)
    val dynamicHomeLayout: StateFlow<HomeLayout?> = _dynamicHomeLayout.asStateFlow()

    private val _liveSportsMatches = MutableStateFlow<List<LiveMatch>>(emptyList())
    val liveSportsMatches: StateFlow<List<LiveMatch>> = _liveSportsMatches.asStateFlow()

    private val _sportsServerOptions = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val sportsServerOptions: StateFlow<List<Pair<String, String>>> = _sportsServerOptions.asStateFlow()

    private val _cloudSearchResults = MutableStateFlow<List<CloudSearchItem>>(emptyList())
    val cloudSearchResults: StateFlow<List<CloudSearchItem>> = _cloudSearchResults.asStateFlow()

    private val _isCloudSearching = MutableStateFlow(false)
    val isCloudSearching: StateFlow<Boolean> = _isCloudSearching.asStateFlow()

    private val _youtubeHomeVideos = MutableStateFlow<List<PlayTubeVideo>>(emptyList())
    val youtubeHomeVideos: StateFlow<List<PlayTubeVideo>> = _youtubeHomeVideos.asStateFlow()

    private val _playTubeVideos = MutableStateFlow<List<PlayTubeVideo>>(emptyList())
    val playTubeVideos: StateFlow<List<PlayTubeVideo>> = _playTubeVideos.asStateFlow()

    private val _eduCourses = MutableStateFlow<List<EduCourse>>(emptyList())
    val eduCourses: StateFlow<List<EduCourse>> = _eduCourses.asStateFlow()

    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notifications: StateFlow<List<NotificationItem>> = _notifications.asStateFlow()

    /**
     * toSet copies the stored set, because a set returned by SharedPreferences must not be
     * modified.
     */
    private val _favoriteChannels = MutableStateFlow(prefs.getStringSet(KEY_FAVORITE_CHANNELS, emptySet())?.toSet() ?: emptySet())
    val favoriteChannels: StateFlow<Set<String>> = _favoriteChannels.asStateFlow()

    private val _likedShortEpisodeIds = MutableStateFlow(prefs.getStringSet(KEY_LIKED_SHORTS, emptySet())?.toSet() ?: emptySet())
    val likedShortEpisodeIds: StateFlow<Set<String>> = _likedShortEpisodeIds.asStateFlow()

    private val _selectedLiveChannel = MutableStateFlow<LiveChannel?>(null)
    val selectedLiveChannel: StateFlow<LiveChannel?> = _selectedLiveChannel.asStateFlow()

    private val _selectedShortEpisode = MutableStateFlow<ShortEpisode?>(null)
    val selectedShortEpisode: StateFlow<ShortEpisode?> = _selectedShortEpisode.asStateFlow()

    // ── Watch context (watchlist + continue watching), persisted in prefs ──
    val watchContext = WatchContextState(prefs) { id -> _moviesList.value.firstOrNull { it.id == id } }
    /**
     * The lookup given to WatchContextState searches moviesList as it stands when called, so it
     * finds only movies that are already loaded.
     */
    val continueWatchingList: StateFlow<List<ContinueWatchingItem>> = watchContext.continueWatchingList

    // ── Account ─────────────────────────────────────────────────────────────
    private val _selectedProfile = MutableStateFlow<UserProfile?>(null)
    val selectedProfile: StateFlow<UserProfile?> = _selectedProfile.asStateFlow()

    /**
     * The account's subscription as the billing side reports it. The billing stand-in answers
     * unpaid, so a run never sees "Active".
     */
    private val _subscriptionStatus = MutableStateFlow(billingStatus())
    val subscriptionStatus: StateFlow<String> = _subscriptionStatus.asStateFlow()
    /**
     * Derived from _subscriptionStatus with a case-insensitive compare. Eagerly keeps it current
     * even with no collectors, and it starts at false until the first status is mapped.
     */
    val isVipUser: StateFlow<Boolean> = _subscriptionStatus
        .map { it.equals("Active", ignoreCase = true) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * These flows are internal rather than private so the phone OTP and sign-up helpers, which are
     * handed this view model, can reach them.
     */
    internal val _authOtpId = MutableStateFlow<String?>(null)
    internal val _otpTimerSeconds = MutableStateFlow(0)
    internal val _firebaseAuthError = MutableStateFlow<String?>(null)
    internal val _otpCode = MutableStateFlow("")
    internal val _userEmail = MutableStateFlow(prefs.getString("user_email", "") ?: "")
    internal val _userDisplayName = MutableStateFlow("")
    /**
     * Read once at construction; logout sets the stored flag back to false.
     */
    internal val _isLoggedIn = MutableStateFlow(prefs.getBoolean("is_logged_in", false))
    internal val _rememberMe = MutableStateFlow<Boolean?>(prefs.getBoolean("remembered_me", false))

    val otpTimerSeconds: StateFlow<Int> = _otpTimerSeconds.asStateFlow()
    val firebaseAuthError: StateFlow<String?> = _firebaseAuthError.asStateFlow()
    val userDisplayName: StateFlow<String> = _userDisplayName.asStateFlow()
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /**
     * Chosen once from the stored login flag: a signed-in user who returns starts at MAIN_HUB, and
     * anyone else starts at LOGIN.
     */
    private val _currentDestination = MutableStateFlow(if (_isLoggedIn.value) AppDestination.MAIN_HUB else AppDestination.LOGIN)
    val currentDestination: StateFlow<AppDestination> = _currentDestination.asStateFlow()

    /**
     * The engine gets the raw setting through a lambda, so it sees a later change on its next
     * read. A blank setting reaches it as blank, without the fallback that gatewayBase applies.
     */
    val aiEngine = SwapnoAiEngine(baseUrl = { gatewayBaseUrl })

    fun navigateTo(destination: AppDestination) {
        _currentDestination.value = destination
    }

    // ── HTTP helpers ────────────────────────────────────────────────────────
    private fun getText(url: String, headers: Map<String, String> = emptyMap()): String {
        val builder = Request.Builder().url(url)
        headers.forEach { (k, v) -> builder.addHeader(k, v) }
        // execute blocks, so callers must already be off the main thread; every caller here runs
        // on Dispatchers.IO. use closes the response on every path.
        http.newCall(builder.build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The body is read before the status check, so it is consumed even for an error; a
            // non-2xx status such as 404 throws IOException("HTTP 404").
            if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
            return body
        }
    }

    /**
     * path must begin with "/", as every call here does, because gatewayBase has no trailing
     * slash.
     */
    private fun gatewayGet(path: String): String = getText(gatewayBase + path)

    /**
     * Returns the launched Job so a caller can join it. An exception ends the block before its
     * flow assignment, so the previous list stays, and the toast reads "Could not load movies:
     * <message>", or uses the exception's class name when the message is null.
     */
    private fun launchLoad(what: String, block: suspend () -> Unit): Job = viewModelScope.launch(Dispatchers.IO) {
        try {
            block()
        } catch (e: Exception) {
            toast("Could not load $what: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    // ── Gateway loaders ─────────────────────────────────────────────────────
    fun loadMoviesFromGateway(forceRefresh: Boolean = false): Job {
        // On a cache hit no request is made, and the already completed Job lets callers join
        // without branching.
        if (!forceRefresh && _moviesList.value.isNotEmpty()) return Job().apply { complete() }
        return launchLoad("movies") {
            val movies = JSONArray(gatewayGet("/api/movies")).objects(::parseMovie)
            // External catalog entries merged by loadGatewayMediaCatalog stay after the gateway's own.
            _moviesList.update { current -> (movies + current.filter { it.id.startsWith("mb_") }).distinctBy { it.id } }
        }
    }

    fun loadSeriesFromGateway(forceRefresh: Boolean = false): Job {
        if (!forceRefresh && _seriesList.value.isNotEmpty()) return Job().apply { complete() }
        return launchLoad("series") {
            _seriesList.value = JSONArray(gatewayGet("/api/series")).objects(::parseSeries)
        }
    }

    fun loadShortsSeries(forceRefresh: Boolean = false): Job {
        if (!forceRefresh && _shortSeriesList.value.isNotEmpty()) return Job().apply { complete() }
        return launchLoad("shorts") {
            _shortSeriesList.value = JSONArray(gatewayGet("/api/shorts")).objects(::parseShortSeries)
        }
    }

    fun loadLiveChannels(forceRefresh: Boolean = false): Job {
        if (!forceRefresh && _channelsList.value.isNotEmpty()) return Job().apply { complete() }
        return launchLoad("live channels") {
            // sortedBy is stable, so channels that share a number keep the gateway's order.
            _channelsList.value = JSONArray(gatewayGet("/api/channels")).objects(::parseChannel)
                .sortedBy { it.channelNumber }
        }
    }

    fun loadDynamicHomeLayout(forceRefresh: Boolean = false): Job {
        if (!forceRefresh && _dynamicHomeLayout.value != null) return Job().apply { complete() }
        return launchLoad("home layout") {
            // The layout stays null until this succeeds once; after a failure it is still null, so
            // the next non-forced call tries again.
            _dynamicHomeLayout.value = parseHomeLayout(JSONObject(gatewayGet("/api/home/layout")))
        }
    }

    /** The external (MovieBox-style) catalog; its titles join moviesList with "mb_" ids. */
    fun loadGatewayMediaCatalog(): Job = launchLoad("media catalog") {
        val items = JSONArray(gatewayGet("/api/external/catalog")).objects(::parseCloudItem)
        // Each hit becomes a Movie. A year of "2019" gives 2019, a blank or non-numeric year gives
        // 0, and streamUrl is the gateway-relative downloads path for that subject.
        val external = items.map { cloudItem ->
            Movie(
                id = "mb_${cloudItem.id}",
                title = cloudItem.title,
                imgUrl = cloudItem.posterUrl,
                category = cloudItem.genre,
                duration = cloudItem.durationFormatted,
                releaseYear = cloudItem.year.toIntOrNull() ?: 0,
                streamUrl = "/api/external/downloads?subject_id=${cloudItem.id}"
            )
        }
        // Existing entries come first, so a title already present keeps its old copy and the new
        // one with the same id is dropped.
        _moviesList.update { current -> (current + external).distinctBy { it.id } }
    }

    fun fetchSportsMatches(): Job = launchLoad("sports") {
        val hub = JSONObject(gatewayGet("/api/sports/home"))
        // Buckets are read in this order, so a match listed under both live_now and upcoming keeps
        // its live_now entry.
        _liveSportsMatches.value = listOf("live_now", "upcoming", "recent")
            .flatMap { key -> hub.optJSONArray(key).objects(::parseLiveMatch) }
            .distinctBy { it.id }
    }

    fun searchCloudDownloader(q: String): Job {
        val query = q.trim()
        // A blank query clears old results without a request and leaves isCloudSearching as it
        // was.
        if (query.isEmpty()) {
            _cloudSearchResults.value = emptyList()
            return Job().apply { complete() }
        }
        // Set before the launch, so a spinner shows at once and does not wait for the coroutine to
        // be scheduled.
        _isCloudSearching.value = true
        return launchLoad("search results") {
            try {
                // URLEncoder form-encodes, so a query such as "star wars" is sent as star+wars.
                val path = "/api/external/search?q=" + URLEncoder.encode(query, "UTF-8")
                _cloudSearchResults.value = JSONArray(gatewayGet(path)).objects(::parseCloudItem)
            } finally {
                // The flag is cleared on failure too; the exception then goes on to launchLoad,
                // which shows the toast.
                _isCloudSearching.value = false
            }
        }
    }

    /**
     * Streams and captions of an external title for one season/episode. An unreachable gateway
     * gives no sources, so the caller shows its own error.
     */
    suspend fun resolveMovieBoxWebStreams(id: String, season: Int, episode: Int): Pair<List<StreamSource>, MovieBoxStreamInfo> =
        withContext(Dispatchers.IO) {
            // Has its own catch instead of using launchLoad because the caller awaits a value; a
            // failure still returns a pair, with no sources and no captions.
            try {
                // Only the id is encoded, while season and episode are Ints written as they are:
                // id 42, season 1 and episode 3 give subject_id=42&se=1&ep=3.
                val path = "/api/external/downloads?subject_id=" + URLEncoder.encode(id, "UTF-8") + "&se=$season&ep=$episode"
                val json = JSONObject(gatewayGet(path))
                // A download without "source" or "format" gets the defaults given here, and a
                // blank url becomes null instead of an empty string.
                val sources = json.optJSONArray("downloads").objects { d ->
                    StreamSource(
                        sourceName = d.optString("source", "MovieBox"),
                        resolution = d.optString("resolution"),
                        format = d.optString("format", "MP4"),
                        url = d.optString("url").takeIf { it.isNotBlank() }
                    )
                }
                // Each caption is parsed with an id built from the title id and its "lan" value:
                // id 42 with lan "en" gives "42_en".
                val captions = json.optJSONArray("captions").objects { c -> parseCaption(c, "${id}_${c.optString("lan")}") }
                sources to MovieBoxStreamInfo(captions)
            } catch (e: Exception) {
                toast("Could not resolve streams: ${e.message ?: e.javaClass.simpleName}")
                emptyList<StreamSource>() to MovieBoxStreamInfo()
            }
        }

    // ── Content rules and selections ────────────────────────────────────────
    /** True when the text carries an adult marker as a whole word (e.g. "xxx", "18+", "erotic"). */
    fun containsAdultContent(text: String): Boolean {
        val lower = text.lowercase()
        // The regex's \b needs a word character beside the boundary, and "+" is not one, so "18+"
        // is checked as a plain substring.
        if (lower.contains("18+")) return true
        // The match runs on lowercased text and on whole words only: "Sexy Beast" matches through
        // "sexy", while "Essex" does not match "sex".
        return ADULT_WORDS.containsMatchIn(lower)
    }

    fun toggleFavoriteChannel(id: String) {
        val current = _favoriteChannels.value
        // An id already present is removed and any other is added; minus and plus build a new set,
        // so the flow sees a changed value.
        _favoriteChannels.value = if (id in current) current - id else current + id
        // The whole set is written each time, and apply stores it asynchronously.
        prefs.edit().putStringSet(KEY_FAVORITE_CHANNELS, _favoriteChannels.value).apply()
    }

    fun selectLiveChannel(channel: LiveChannel) {
        _selectedLiveChannel.value = channel
    }

    fun setSportsServerOptions(options: List<Pair<String, String>>) {
        _sportsServerOptions.value = options
    }

    fun selectShortEpisode(episode: ShortEpisode) {
        _selectedShortEpisode.value = episode
    }

    fun toggleLikeShortEpisode(episodeId: String) {
        val current = _likedShortEpisodeIds.value
        // Same toggle as for favourites: an id already liked is removed, any other is added, and
        // then the full set is persisted.
        _likedShortEpisodeIds.value = if (episodeId in current) current - episodeId else current + episodeId
        prefs.edit().putStringSet(KEY_LIKED_SHORTS, _likedShortEpisodeIds.value).apply()
    }

    // ── Account: phone OTP, sign-up, logout ─────────────────────────────────
    fun requestPhoneOtp(phone: String, onSuccess: () -> Unit, onError: (String) -> Unit): Job {
        // Keeps only digits and '+', so "+880 17-1234" becomes "+880171234".
        val cleanPhone = phone.filter { it.isDigit() || it == '+' }
        // Clears the previous error before the new request starts.
        _firebaseAuthError.value = null
        return viewModelScope.launch(Dispatchers.IO) {
            StreamingViewModelRequestPhoneOtpLambda(cleanPhone, this@StreamingViewModel, onSuccess, onError).invoke()
        }
    }

    fun verifyOtp(phone: String, code: String, onSuccess: () -> Unit, onError: (String) -> Unit): Job? {
        val cleanPhone = phone.filter { it.isDigit() || it == '+' }
        val cleanCode = code.filter { it.isDigit() }
        // Non-digits are dropped first, so "123 456" passes as "123456". "12-345" leaves five
        // digits and is rejected here without a launch, which is why the return type is nullable.
        if (cleanCode.length != 6) {
            StreamingViewModelVerifyOtpDisplayErrorLambda(this, "Enter the 6-digit code", onError).invoke()
            return null
        }
        return viewModelScope.launch(Dispatchers.IO) {
            verifyOtpBlock(cleanPhone, cleanCode, this@StreamingViewModel, onSuccess, onError)
        }
    }

    /** Creates the Supabase account; the user (or null with a session) is passed to [onResult]. */
    fun signupWithSupabase(email: String, password: String, onResult: (UserInfo?) -> Unit = {}): Job =
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val user = StreamingViewModelSignupWithSupabaseLambda(email.trim(), password).invoke()
                // Falls back to the trimmed input when the returned user is null or has no email.
                _userEmail.value = user?.email ?: email.trim()
                _firebaseAuthError.value = null
                // onResult runs on the main thread in both outcomes, and receives null after a
                // failure.
                withContext(Dispatchers.Main) { onResult(user) }
            } catch (e: Exception) {
                _firebaseAuthError.value = "Sign-up failed: ${e.message ?: e.javaClass.simpleName}"
                withContext(Dispatchers.Main) { onResult(null) }
            }
        }

    fun logout() {
        _isLoggedIn.value = false
        _selectedProfile.value = null
        _authOtpId.value = null
        _otpCode.value = ""
        _userEmail.value = ""
        _userDisplayName.value = ""
        // The status goes back to whatever billingStatus reports, and isVipUser follows it.
        _subscriptionStatus.value = billingStatus()
        // Only these two keys change; theme, auto-play, favourites and likes stay stored for the
        // next sign-in.
        prefs.edit().putBoolean("is_logged_in", false).remove("user_email").apply()
        navigateTo(AppDestination.LOGIN)
    }

    /** The billing stand-in: no payment service is reachable, so every account reads unpaid. */
    private fun billingStatus(): String = "Free"

    // ── Supabase loaders ────────────────────────────────────────────────────
    private suspend fun selectTable(table: String): JSONArray = JSONArray(supabase.from(table).select().data)

    fun loadProfilesFromSupabase(): Job = launchLoad("profile") {
        val rows = selectTable("profiles").objects(::parseProfile)
        val user = _userEmail.value
        // A row matches when its phone equals the stored user value or its email equals that value
        // ignoring case. A blank user value matches nothing, and then the first row is taken.
        val profile = rows.firstOrNull { user.isNotBlank() && (it.phone == user || it.email.equals(user, ignoreCase = true)) }
            ?: rows.firstOrNull()
        // An empty table leaves the current profile and status untouched.
        if (profile != null) {
            _selectedProfile.value = profile
            _subscriptionStatus.value = billingStatus()
        }
    }

    fun loadCoursesFromSupabase(): Job = launchLoad("courses") {
        _eduCourses.value = selectTable("courses").objects(::parseCourse)
    }

    fun loadYouTubeSourcesFromSupabase(): Job = launchLoad("videos") {
        val videos = selectTable("youtube_sources").objects(::parsePlayTube)
        _youtubeHomeVideos.value = videos
        // The fresh videos come first, so for a repeated id the copy from the sources table
        // replaces the one already held.
        _playTubeVideos.update { current -> (videos + current).distinctBy { it.id } }
    }

    fun loadYouTubePlaylistsFromSupabase(): Job = launchLoad("playlists") {
        val playlists = selectTable("youtube_playlists")
        // Each playlist row's "videos" array is flattened into one list in playlist order.
        val videos = (0 until playlists.length()).flatMap { i ->
            playlists.optJSONObject(i)?.optJSONArray("videos").objects(::parsePlayTube)
        }
        // Existing videos come first here, so a playlist copy never replaces a video already
        // loaded.
        _playTubeVideos.update { current -> (current + videos).distinctBy { it.id } }
    }

    /** Writes the watchlist and the watch progress of the signed-in user to Supabase. */
    fun syncLocalDataToCloud(): Job = launchLoad("cloud sync") {
        val user = _userEmail.value
        // With no stored user value nothing is written and no toast is shown.
        if (user.isBlank()) return@launchLoad
        val watchlistRows = watchContext.watchlist.value.map { m ->
            buildJsonObject {
                // user_id holds the stored user value itself, the same string that profile
                // matching uses.
                put("user_id", user)
                put("movie_id", m.id)
                put("title", m.title)
                put("img_url", m.imgUrl)
            }
        }
        val progressRows = watchContext.continueWatchingList.value.map { c ->
            buildJsonObject {
                put("user_id", user)
                put("media_id", c.id)
                put("title", c.title)
                put("progress", c.progress)
                put("position_ms", c.positionMs)
                put("duration_ms", c.durationMs)
            }
        }
        // Each table is upserted only when it has rows, so an empty list makes no request; nothing
        // here deletes rows already in the cloud.
        if (watchlistRows.isNotEmpty()) supabase.from("user_watchlist").upsert(watchlistRows)
        if (progressRows.isNotEmpty()) supabase.from("watch_progress").upsert(progressRows)
    }

    companion object {
        const val PREFS_NAME = "swapnoflix_prefs"
        const val DEFAULT_GATEWAY_BASE_URL = "https://gateway.example"
        const val KEY_GATEWAY_BASE_URL = "gateway_base_url"
        const val KEY_TV_THEME = "tv_theme"
        const val KEY_TV_AUTO_PLAY = "tv_auto_play_on_start"
        const val KEY_FAVORITE_CHANNELS = "favorite_channels"
        const val KEY_LIKED_SHORTS = "liked_short_episodes"
        /**
         * The alternatives with \w* also match longer forms, so "porn" covers "porno" and "erotic"
         * covers "erotica"; the bare words, such as "sex", match only as whole words.
         */
        private val ADULT_WORDS = Regex("\\b(adult|xxx|porn\\w*|erotic\\w*|nsfw|nude|nudity|sex|sexy|hentai|uncensored)\\b")
    }
}
