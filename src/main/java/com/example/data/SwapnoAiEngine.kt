package com.example.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The assistant behind the AI screen. It keeps the conversations in memory and sends each prompt,
 * with the conversation so far and the catalog context, to the gateway's `/api/ai/chat`. The reply
 * is JSON: `reply` (text, `**bold**` allowed) and the card lists `movieCards`, `seriesCards`,
 * `liveTvCards`, `playTubeCards` and `courseCards`.
 */
class SwapnoAiEngine(private val baseUrl: () -> String) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val _sessions = MutableStateFlow<List<AiConversationSession>>(emptyList())
    val sessions: StateFlow<List<AiConversationSession>> = _sessions.asStateFlow()

    private val _activeSession = MutableStateFlow<AiConversationSession?>(null)
    val activeSession: StateFlow<AiConversationSession?> = _activeSession.asStateFlow()

    private val _activeMessages = MutableStateFlow<List<AiMessage>>(emptyList())
    val activeMessages: StateFlow<List<AiMessage>> = _activeMessages.asStateFlow()

    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    private val _preferredLanguage = MutableStateFlow("English")
    val preferredLanguage: StateFlow<String> = _preferredLanguage.asStateFlow()

    /** Starts an empty conversation at the top of the list and makes it the active one. */
    @Synchronized
    fun createNewSession(): AiConversationSession {
        val session = AiConversationSession(title = NEW_SESSION_TITLE)
        _sessions.value = listOf(session) + _sessions.value
        _activeSession.value = session
        _activeMessages.value = emptyList()
        return session
    }

    /** Makes the session with this id the active one; an unknown id changes nothing. */
    @Synchronized
    fun switchSession(id: String) {
        val session = _sessions.value.firstOrNull { it.id == id } ?: return
        _activeSession.value = session
        _activeMessages.value = session.messages
    }

    /**
     * Appends the prompt to the active conversation (a new one when there is none), then asks the
     * gateway off the main thread and appends its reply, or a short error reply when the request
     * fails. [onMessageAppended] runs on the main thread after each of the two appends.
     */
    fun sendMessage(promptText: String, userContext: AiUserContext, onMessageAppended: () -> Unit) {
        val prompt = promptText.trim()
        if (prompt.isBlank()) return
        val session = activeSession.value ?: createNewSession()
        val history = session.messages
        // A conversation is named after its first prompt.
        val title = if (history.isEmpty()) prompt.take(40) else null
        appendMessage(session.id, AiMessage(role = "user", content = prompt), title)
        onMessageAppended()
        _isGenerating.value = true
        scope.launch {
            val reply = try {
                requestReply(session.id, history, prompt, userContext)
            } catch (e: Exception) {
                AiMessage(
                    role = "assistant",
                    content = "SwapnoFlix AI could not answer right now (${e.message ?: e.javaClass.simpleName}). Please try again."
                )
            }
            appendMessage(session.id, reply)
            _isGenerating.value = false
            withContext(Dispatchers.Main) { onMessageAppended() }
        }
    }

    @Synchronized
    private fun appendMessage(sessionId: String, message: AiMessage, newTitle: String? = null) {
        _sessions.value = _sessions.value.map {
            if (it.id == sessionId) it.copy(title = newTitle ?: it.title, messages = it.messages + message) else it
        }
        // The reply lands in its own conversation even if the viewer switched away meanwhile.
        if (_activeSession.value?.id == sessionId) {
            val updated = _sessions.value.firstOrNull { it.id == sessionId }
            _activeSession.value = updated
            _activeMessages.value = updated?.messages.orEmpty()
        }
    }

    private fun requestReply(
        sessionId: String,
        history: List<AiMessage>,
        prompt: String,
        ctx: AiUserContext
    ): AiMessage {
        val messages = JSONArray()
        history.forEach { messages.put(JSONObject().put("role", it.role).put("content", it.cleanText.ifBlank { it.content })) }
        messages.put(JSONObject().put("role", "user").put("content", prompt))
        val context = JSONObject()
            .put("userName", ctx.userName)
            .put("profileId", ctx.profileId)
            .put("isVip", ctx.isVip)
            .put("continueWatchingTitles", JSONArray(ctx.continueWatchingTitles))
            .put("enrolledCourses", JSONArray(ctx.enrolledCourses))
            .put("watchlistGenres", JSONArray(ctx.watchlistGenres))
            .put("catalog", ctx.selectedCatalogSummary)
            .put("mentionedTitles", JSONArray(ctx.mentionedTitles))
        val body = JSONObject()
            .put("sessionId", sessionId)
            .put("language", ctx.preferredLanguage)
            .put("messages", messages)
            .put("context", context)
        val request = Request.Builder()
            .url(baseUrl().trim().trimEnd('/') + "/api/ai/chat")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            return parseReply(text)
        }
    }

    private fun parseReply(json: String): AiMessage {
        val root = JSONObject(json)
        fun cards(name: String): List<JSONObject> {
            val array = root.optJSONArray(name) ?: return emptyList()
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }
        val reply = root.optString("reply")
        return AiMessage(
            role = "assistant",
            content = reply,
            cleanText = reply.trim(),
            movieCards = cards("movieCards").map {
                AiMovieCard(
                    id = it.optString("id"), title = it.optString("title"), posterUrl = it.optString("posterUrl"),
                    genre = it.optString("genre"), rating = it.optString("rating"),
                    trailerUrl = it.optString("trailerUrl"), videoUrl = it.optString("videoUrl")
                )
            },
            seriesCards = cards("seriesCards").map {
                AiSeriesCard(
                    id = it.optString("id"), title = it.optString("title"), posterUrl = it.optString("posterUrl"),
                    genre = it.optString("genre"), seasonsCount = it.optInt("seasonsCount", 1),
                    rating = it.optString("rating"), trailerUrl = it.optString("trailerUrl")
                )
            },
            liveTvCards = cards("liveTvCards").map {
                AiLiveTvCard(
                    id = it.optString("id"), channelName = it.optString("channelName"), logoUrl = it.optString("logoUrl"),
                    scheduleTime = it.optString("scheduleTime"), streamUrl = it.optString("streamUrl")
                )
            },
            playTubeCards = cards("playTubeCards").map {
                AiPlayTubeCard(
                    id = it.optString("id"), title = it.optString("title"),
                    channelName = it.optString("channelName"), thumbnailUrl = it.optString("thumbnailUrl")
                )
            },
            courseCards = cards("courseCards").map {
                AiCourseCard(
                    id = it.optString("id"), title = it.optString("title"),
                    lessonsCount = it.optInt("lessonsCount"), posterUrl = it.optString("posterUrl")
                )
            }
        )
    }

    companion object {
        private const val NEW_SESSION_TITLE = "New Conversation"

        /**
         * Removes the `**` pairs from [text] and returns the plain text with the range of each bold
         * part. A range runs from the first bold character to the index just past the last one, as
         * AiMessageItem styles `first until last`. An unpaired `**` stays as it is.
         */
        fun parseBoldMarkdown(text: String): Pair<String, List<IntRange>> {
            val plain = StringBuilder()
            val ranges = mutableListOf<IntRange>()
            var i = 0
            while (i < text.length) {
                val close = if (text.startsWith("**", i)) text.indexOf("**", i + 2) else -1
                if (close >= 0) {
                    val start = plain.length
                    plain.append(text, i + 2, close)
                    if (plain.length > start) ranges.add(start..plain.length)
                    i = close + 2
                } else {
                    plain.append(text[i])
                    i++
                }
            }
            return plain.toString() to ranges
        }
    }
}
