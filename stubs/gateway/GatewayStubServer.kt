/*
 * STAND-IN, not part of the app: a small JDK-only HTTP server (com.sun.net.httpserver on 127.0.0.1)
 * that replaces the outside services the app talks to, for tests and for the launcher:
 *  - the content gateway (catalogs, home layout, sports hub, external catalog search/streams,
 *    subtitles, HLS playlists for stream/share/Drive ids),
 *  - the Supabase project (PostgREST tables under /rest/v1 and sign-up under /auth/v1),
 *  - the two SMS gateways (send-otp, verify-otp, and an outbox where tests read each sent code
 *    and the x-api-key that came with it),
 *  - the AI chat route, delegated to handleAiChat in AiChatStub.kt.
 * Answers are computed from the request and the JSON files in stubs/gateway/data/ (system property
 * "stubs.data.dir"); "{base}" in those files becomes this server's own url.
 */
package stubs.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object GatewayStubServer {
    private var server: HttpServer? = null
    private var base = ""

    private class PendingOtp(val otpId: String, val code: String, val expiresAt: Long, var attemptsLeft: Int)

    private val pendingOtps = ConcurrentHashMap<String, PendingOtp>()
    private val outbox = CopyOnWriteArrayList<JSONObject>()
    private val insertedRows = ConcurrentHashMap<String, CopyOnWriteArrayList<JSONObject>>()
    private val authUsers = ConcurrentHashMap<String, JSONObject>()

    private val dataDir: File
        get() = File(System.getProperty("stubs.data.dir") ?: "stubs/gateway/data")

    /** Starts on 127.0.0.1 (port 0 = a free one) and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { exchange -> handle(exchange) }
        s.executor = Executors.newFixedThreadPool(4)
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.let { s ->
            s.stop(0)
            (s.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        }
        server = null
        pendingOtps.clear()
        outbox.clear()
        insertedRows.clear()
        authUsers.clear()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        println("Gateway stand-in listening on http://127.0.0.1:$port")
        Thread.currentThread().join()
    }

    // ── Plumbing ────────────────────────────────────────────────────────────

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod.uppercase()
            val path = exchange.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
            val query = parseQuery(exchange.requestURI.rawQuery)
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            if (path.startsWith("/images/")) {
                sendBytes(exchange, 200, "image/png", placeholderPng(path.substringAfter("/images/")))
                return
            }
            val (status, text) = route(method, path, query, body, exchange)
            val type = when {
                path.endsWith(".m3u8") || path.startsWith("/api/drive/stream/") || path.startsWith("/api/hoichoi/stream/") ||
                    path.startsWith("/download/") -> "application/vnd.apple.mpegurl"
                path.endsWith(".vtt") -> "text/vtt"
                else -> "application/json"
            }
            sendBytes(exchange, status, if (status >= 400) "application/json" else type, text.toByteArray())
        } catch (e: Exception) {
            sendBytes(exchange, 500, "application/json", JSONObject().put("error", e.toString()).toString().toByteArray())
        } finally {
            exchange.close()
        }
    }

    private fun sendBytes(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val k = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val v = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            k to v
        }

    private fun readData(name: String): String = File(dataDir, name).readText().replace("{base}", base)
    private fun dataArray(name: String) = JSONArray(readData(name))
    private fun dataObject(name: String) = JSONObject(readData(name))
    private fun JSONArray.list(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun error(status: Int, message: String) = status to JSONObject().put("error", message).toString()
    private fun ok(json: Any) = 200 to json.toString()

    private fun route(method: String, path: String, query: Map<String, String>, body: String, exchange: HttpExchange): Pair<Int, String> {
        if (method == "POST" && path == "/api/ai/chat") {
            return handleAiChat(method, path, query, body) ?: error(404, "No AI route for $path")
        }
        if (path.startsWith("/v1/sms-gateway/")) return sms(method, path, query, body, exchange)
        if (path.startsWith("/rest/v1/")) return rest(method, path.removePrefix("/rest/v1/"), query, body, exchange)
        if (path.startsWith("/auth/v1/")) return auth(method, path.removePrefix("/auth/v1/"), body)
        if (method != "GET") return error(405, "$method not allowed on $path")
        return gateway(path, query)
    }

    // ── Content gateway ─────────────────────────────────────────────────────

    private fun byId(file: String, id: String): Pair<Int, String> =
        dataArray(file).list().firstOrNull { it.optString("id") == id }?.let { ok(it) } ?: error(404, "No item with id '$id'")

    private fun gateway(path: String, query: Map<String, String>): Pair<Int, String> {
        val segments = path.trim('/').split('/')
        return when {
            path == "/api/movies" -> ok(filterByCategory(dataArray("movies.json"), query["category"]))
            path.startsWith("/api/movies/") -> byId("movies.json", segments.last())
            path == "/api/series" -> ok(filterByCategory(dataArray("series.json"), query["category"]))
            path.startsWith("/api/series/") -> byId("series.json", segments.last())
            path == "/api/shorts" -> ok(dataArray("shorts.json"))
            path == "/api/channels" -> ok(filterByCategory(dataArray("channels.json"), query["category"]))
            path == "/api/home/layout" -> ok(homeLayout())
            path == "/api/sports/home" -> ok(dataObject("sports_home.json"))
            path == "/api/external/catalog" -> ok(JSONArray(externalCatalog().map { it.catalogItem() }))
            path == "/api/external/search" -> externalSearch(query["q"].orEmpty())
            path == "/api/external/downloads" -> externalDownloads(query)
            segments.size == 4 && path.startsWith("/api/videos/") && segments[3] == "subtitles" -> subtitles(segments[2])
            path.startsWith("/subtitles/") && path.endsWith(".vtt") -> 200 to webVtt(segments.last().removeSuffix(".vtt"))
            path.startsWith("/stream/") -> hls(segments.drop(1))
            path.startsWith("/download/") -> 200 to masterPlaylist(segments.drop(1).joinToString("_"))
            path.startsWith("/api/drive/stream/") -> 200 to masterPlaylist("drive_" + segments.last())
            path.startsWith("/api/hoichoi/stream/") -> 200 to masterPlaylist("hoichoi_" + segments.last())
            path.startsWith("/api/toffee/vod/hls/") && segments.size == 6 -> hls(listOf("toffee_" + segments[4], segments[5]))
            else -> error(404, "No route for $path")
        }
    }

    private fun filterByCategory(items: JSONArray, category: String?): JSONArray =
        if (category.isNullOrBlank()) items
        else JSONArray(items.list().filter { it.optString("category").contains(category, ignoreCase = true) })

    /** Joins home_layout.json's ids with movies.json. */
    private fun homeLayout(): JSONObject {
        val movies = dataArray("movies.json").list().associateBy { it.optString("id") }
        val layout = dataObject("home_layout.json")
        val carousel = layout.optJSONArray("carousel")?.list().orEmpty().map { entry ->
            val movie = movies[entry.optString("content_id")]
            JSONObject(entry.toString()).apply {
                if (movie != null) {
                    put("movie", movie)
                    if (optString("title").isBlank()) put("title", movie.optString("title"))
                    if (optString("category").isBlank()) put("category", movie.optString("category"))
                    if (optString("synopsis").isBlank()) put("synopsis", movie.optString("synopsis"))
                    if (optString("image_url").isBlank()) put("image_url", movie.optString("img_url"))
                }
            }
        }
        val top10 = layout.optJSONArray("top10_ids")?.let { ids -> (0 until ids.length()).mapNotNull { movies[ids.getString(it)] } }.orEmpty()
        val sections = layout.optJSONArray("priority_sections")?.list().orEmpty().map { s ->
            val category = s.optString("category")
            val items = movies.values.filter { it.optString("category").contains(category, ignoreCase = true) }
            JSONObject().put("title", s.optString("title")).put("items", JSONArray(items))
        }
        return JSONObject().put("carousel", JSONArray(carousel)).put("top10", JSONArray(top10)).put("priority_sections", JSONArray(sections))
    }

    private fun externalCatalog(): List<JSONObject> = dataArray("external_catalog.json").list()

    private fun JSONObject.catalogItem() = JSONObject()
        .put("id", optString("id")).put("title", optString("title")).put("poster_url", optString("poster_url"))
        .put("genre", optString("genre")).put("duration", optString("duration")).put("year", optString("year"))

    private fun externalSearch(q: String): Pair<Int, String> {
        if (q.isBlank()) return error(400, "q is required")
        val hits = externalCatalog().filter {
            it.optString("title").contains(q, ignoreCase = true) || it.optString("genre").contains(q, ignoreCase = true)
        }
        return ok(JSONArray(hits.map { it.catalogItem() }))
    }

    private fun externalDownloads(query: Map<String, String>): Pair<Int, String> {
        val id = query["subject_id"].orEmpty()
        val item = externalCatalog().firstOrNull { it.optString("id") == id } ?: return error(404, "Unknown subject_id '$id'")
        val season = query["se"]?.toIntOrNull() ?: 1
        val episode = query["ep"]?.toIntOrNull() ?: 1
        val seasons = item.optJSONArray("episodes_per_season")
        if (seasons != null && (season !in 1..seasons.length() || episode !in 1..seasons.getInt(season - 1))) {
            return error(404, "No S${season}E$episode for '$id'")
        }
        val key = if (seasons != null) "mb_${id}_s${season}_e$episode" else "mb_$id"
        val resolutions = item.optJSONArray("resolutions") ?: JSONArray()
        val downloads = (0 until resolutions.length()).map { i ->
            val res = resolutions.getString(i)
            JSONObject().put("source", "MovieBox").put("resolution", res).put("format", "MP4").put("url", "$base/download/${key}_$res")
        } + JSONObject().put("source", "MovieBox HLS").put("resolution", "Auto").put("format", "HLS").put("url", "$base/stream/$key/master.m3u8")
        val langs = item.optJSONArray("captions") ?: JSONArray()
        val captions = (0 until langs.length()).map { i ->
            val c = langs.getJSONObject(i)
            val lan = c.optString("lan")
            JSONObject().put("id", "${key}_$lan").put("lan", lan).put("lan_name", c.optString("lan_name"))
                .put("url", "$base/subtitles/${key}_$lan.vtt").put("format", "vtt")
        }
        return ok(JSONObject().put("subject_id", id).put("season", season).put("episode", episode)
            .put("downloads", JSONArray(downloads)).put("captions", JSONArray(captions)))
    }

    private fun subtitles(videoId: String): Pair<Int, String> {
        val langs = dataObject("subtitles.json").optJSONArray(videoId)
            ?: return ok(JSONObject().put("status", "not_found").put("subtitles", JSONArray()))
        val tracks = (0 until langs.length()).map { i ->
            val l = langs.getJSONObject(i)
            val lan = l.optString("lan")
            JSONObject().put("id", "${videoId}_$lan").put("lan", lan).put("lan_name", l.optString("lan_name"))
                .put("url", "$base/subtitles/${videoId}_$lan.vtt").put("format", "vtt")
        }
        return ok(JSONObject().put("status", "ok").put("subtitles", JSONArray(tracks)))
    }

    private fun webVtt(name: String): String {
        val lan = name.substringAfterLast('_')
        val title = name.substringBeforeLast('_')
        return "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n[$lan] $title\n\n00:00:05.000 --> 00:00:08.000\n[$lan] ${title.length} characters of id\n"
    }

    private val variants = listOf("720" to 2_800_000, "480" to 1_400_000, "360" to 800_000)

    private fun masterPlaylist(id: String): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n")
        variants.forEach { (q, bw) ->
            append("#EXT-X-STREAM-INF:BANDWIDTH=$bw,RESOLUTION=${q.toInt() * 16 / 9}x$q\n$base/stream/$id/$q.m3u8\n")
        }
    }

    private fun hls(parts: List<String>): Pair<Int, String> {
        if (parts.size != 2) return error(404, "Expected /stream/<id>/<playlist>.m3u8")
        val (id, file) = parts
        if (file == "master.m3u8") return 200 to masterPlaylist(id)
        val q = file.removeSuffix(".m3u8")
        if (variants.none { it.first == q }) return error(404, "No variant '$file' for '$id'")
        val segments = 3 + (id.hashCode() and 3)
        return 200 to buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n")
            repeat(segments) { append("#EXTINF:6.0,\n$base/stream/$id/${q}_$it.ts\n") }
            append("#EXT-X-ENDLIST\n")
        }
    }

    private fun placeholderPng(name: String): ByteArray {
        val img = BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(name.hashCode() and 0xFFFFFF)
        g.fillRect(0, 0, 32, 18)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ── SMS gateways (send at the Paygate host, verify at the NimbusPay host) ─

    private fun phoneKey(phone: String) = phone.filter { it.isDigit() }

    private fun sms(method: String, path: String, query: Map<String, String>, body: String, exchange: HttpExchange): Pair<Int, String> {
        return when {
            method == "POST" && path == "/v1/sms-gateway/send-otp" -> {
                val req = runCatching { JSONObject(body) }.getOrNull() ?: return 400 to JSONObject().put("ok", false).put("error", "Body must be JSON").toString()
                val phone = phoneKey(req.optString("phone"))
                if (phone.length !in 8..15) return 400 to JSONObject().put("ok", false).put("error", "Invalid phone number").toString()
                val length = req.optInt("length", 6).coerceIn(4, 8)
                val expirySeconds = req.optInt("expiryMinutes", 5).coerceIn(1, 30) * 60
                val code = (1..length).map { kotlin.random.Random.nextInt(10) }.joinToString("")
                val otpId = UUID.randomUUID().toString()
                pendingOtps[phone] = PendingOtp(otpId, code, System.currentTimeMillis() + expirySeconds * 1000L, 3)
                outbox.add(JSONObject().put("phone", phone).put("otp_id", otpId).put("code", code)
                    .put("message", "${req.optString("purpose", "Verification")}: your code is $code").put("sent_at", Instant.now().toString())
                    .put("api_key", exchange.requestHeaders.getFirst("x-api-key") ?: JSONObject.NULL))
                ok(JSONObject().put("ok", true).put("otp_id", otpId).put("expires_in_seconds", expirySeconds))
            }
            method == "POST" && path == "/v1/sms-gateway/verify-otp" -> {
                val req = runCatching { JSONObject(body) }.getOrNull() ?: return error(400, "Body must be JSON")
                val phone = phoneKey(req.optString("phone"))
                val pending = pendingOtps[phone]
                    ?: return 400 to JSONObject().put("verified", false).put("error", "No OTP was requested for this number").toString()
                when {
                    System.currentTimeMillis() > pending.expiresAt -> {
                        pendingOtps.remove(phone)
                        400 to JSONObject().put("verified", false).put("error", "OTP expired").toString()
                    }
                    req.optString("code") == pending.code -> {
                        pendingOtps.remove(phone)
                        ok(JSONObject().put("verified", true).put("otp_id", pending.otpId))
                    }
                    else -> {
                        pending.attemptsLeft -= 1
                        if (pending.attemptsLeft <= 0) pendingOtps.remove(phone)
                        401 to JSONObject().put("verified", false).put("error", "Incorrect OTP code")
                            .put("remaining_attempts", pending.attemptsLeft).toString()
                    }
                }
            }
            method == "GET" && path == "/v1/sms-gateway/outbox" -> {
                val phone = phoneKey(query["phone"].orEmpty())
                val messages = outbox.filter { phone.isEmpty() || it.optString("phone") == phone }
                ok(JSONObject().put("messages", JSONArray(messages)).put("last_code", messages.lastOrNull()?.optString("code") ?: JSONObject.NULL))
            }
            else -> error(404, "No SMS route for $method $path")
        }
    }

    // ── Supabase stand-in ───────────────────────────────────────────────────

    private fun tableRows(table: String): List<JSONObject> {
        // A table with no seed file and no inserted rows reads as an empty array here, whereas
        // PostgREST answers 404 for a table it does not know.
        val file = File(dataDir, "supabase_$table.json")
        val seeded = if (file.exists()) dataArray(file.name).list() else emptyList()
        return seeded + insertedRows[table].orEmpty()
    }

    /** PostgREST reads with "col=eq.value" filters, and inserts/upserts of a row or an array. */
    private fun rest(method: String, table: String, query: Map<String, String>, body: String, exchange: HttpExchange): Pair<Int, String> {
        if (table.isBlank() || table.contains('/')) return error(404, "Unknown table '$table'")
        if (exchange.requestHeaders.getFirst("apikey").isNullOrBlank()) return error(401, "No API key found in request")
        return when (method) {
            "GET", "HEAD" -> {
                // Filter values only lose an "eq." prefix and are then compared as text, so other
                // PostgREST operators such as gt. or in. match nothing here, unlike PostgREST,
                // which applies them. The select, order and offset parameters are ignored, so rows
                // come back with all their columns, in seed-then-insert order.
                val filters = query.filterKeys { it !in setOf("select", "order", "limit", "offset") }
                    .mapValues { (_, v) -> v.removePrefix("eq.") }
                val rows = tableRows(table).filter { row -> filters.all { (k, v) -> row.opt(k)?.toString() == v } }
                val limit = query["limit"]?.toIntOrNull() ?: rows.size
                ok(JSONArray(rows.take(limit)))
            }
            "POST" -> {
                val incoming = body.trim().let { if (it.startsWith("[")) JSONArray(it).list() else listOf(JSONObject(it)) }
                val conflictKeys = query["on_conflict"]?.split(',')?.filter { it.isNotBlank() }
                    ?: listOf("user_id", "movie_id", "media_id", "id").filter { k -> incoming.all { it.has(k) } }
                val stored = insertedRows.getOrPut(table) { CopyOnWriteArrayList() }
                incoming.forEach { row ->
                    if (conflictKeys.isNotEmpty()) stored.removeIf { old -> conflictKeys.all { old.opt(it)?.toString() == row.opt(it)?.toString() } }
                    stored.add(row)
                }
                val wantsRows = exchange.requestHeaders.getFirst("Prefer").orEmpty().contains("return=representation")
                201 to if (wantsRows) JSONArray(incoming).toString() else ""
            }
            else -> error(405, "$method not supported by the stand-in")
        }
    }

    private fun auth(method: String, path: String, body: String): Pair<Int, String> {
        if (method != "POST" || path != "signup") return error(404, "No auth route for $method /auth/v1/$path")
        val req = runCatching { JSONObject(body) }.getOrNull() ?: return error(400, "Body must be JSON")
        val email = req.optString("email").trim().lowercase()
        val password = req.optString("password")
        fun reject(code: String, msg: String) = 422 to JSONObject().put("code", 422).put("error_code", code).put("msg", msg).toString()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return reject("validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) return reject("weak_password", "Password should be at least 6 characters.")
        if (authUsers.containsKey(email)) return reject("user_already_exists", "User already registered")
        val now = Instant.now().toString()
        // The id is a name-based UUID of the email, so the same address gets the same id again
        // after stop(), unlike Supabase Auth, which assigns a new random UUID.
        val user = JSONObject()
            .put("id", UUID.nameUUIDFromBytes(email.toByteArray()).toString())
            .put("aud", "authenticated").put("role", "authenticated").put("email", email)
            .put("created_at", now).put("updated_at", now).put("confirmation_sent_at", now)
            .put("app_metadata", JSONObject().put("provider", "email").put("providers", JSONArray().put("email")))
            .put("user_metadata", req.optJSONObject("data") ?: JSONObject())
            .put("identities", JSONArray())
        authUsers[email] = user
        return ok(user)
    }
}
