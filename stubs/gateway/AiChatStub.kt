/*
 * Stand-in for the AI model behind the gateway's `POST /api/ai/chat` (no AI model can be had
 * here). It answers from the request alone: it takes the latest user prompt and the catalog lines
 * the app sent with it ("MOVIE: id=… | title=… | genre=…" and
 * "LIVETV: id=… | name=… | category=… | country=…"), ranks those lines by the words of the prompt,
 * and returns the best ones as movie and live-TV cards with a short reply naming them.
 */
package stubs.gateway

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

private const val MAX_CARDS = 6

// Words of a request that say what is wanted rather than which title, genre or channel.
private val requestWords = setOf(
    "the", "and", "are", "for", "with", "what", "which", "who", "now", "any", "some", "me", "to", "of",
    "on", "in", "a", "an", "is", "or", "recommend", "suggest", "show", "find", "watch", "play", "please",
    "tonight", "today", "top", "best", "good", "movie", "movies", "film", "films", "channel", "channels",
    "live", "tv", "swapnoflix"
)

private class CatalogLine(val kind: String, val fields: Map<String, String>) {
    val id get() = fields["id"].orEmpty()
}

fun handleAiChat(method: String, path: String, query: Map<String, String>, body: String): Pair<Int, String>? {
    if (path.trimEnd('/') != "/api/ai/chat") return null
    if (method != "POST") return 405 to errorJson("use POST")
    val request = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        ?: return 400 to errorJson("the body is not a JSON object")
    val prompt = runCatching {
        request["messages"]!!.jsonArray.map { it.jsonObject }
            .last { it["role"]?.jsonPrimitive?.contentOrNull == "user" }["content"]!!.jsonPrimitive.content
    }.getOrNull() ?: return 400 to errorJson("no user message")
    val catalog = runCatching { request["context"]!!.jsonObject["catalog"]!!.jsonPrimitive.content }.getOrDefault("")

    val promptWords = words(prompt).filter { it !in requestWords }.toSet()
    val lines = catalog.lines().mapNotNull(::parseLine)
    // Title and channel-name words weigh most, then genre/category, then country.
    fun ranked(kind: String, weights: Map<String, Int>): List<CatalogLine> = lines
        .filter { it.kind == kind }
        .map { line -> line to weights.entries.sumOf { (field, weight) -> weight * promptWords.count { matches(it, words(line.fields[field].orEmpty())) } } }
        .filter { it.second > 0 }
        .sortedByDescending { it.second }
        .take(MAX_CARDS)
        .map { it.first }
    val movies = ranked("MOVIE", mapOf("title" to 3, "genre" to 2))
    val channels = ranked("LIVETV", mapOf("name" to 3, "category" to 2, "country" to 1))

    val reply = buildString {
        if (movies.isEmpty() && channels.isEmpty()) {
            append("Nothing in the catalog I was given matches \"${prompt.trim()}\". Try a title, genre, channel or country.")
        }
        if (movies.isNotEmpty()) {
            append("Movies for \"${prompt.trim()}\": ")
            append(movies.joinToString(", ") { "**${it.fields["title"]}** (${it.fields["genre"].orEmpty()})" })
            append(".")
        }
        if (channels.isNotEmpty()) {
            if (isNotEmpty()) append("\n")
            append("Live channels: ")
            append(channels.joinToString(", ") { "**${it.fields["name"]}** (${it.fields["category"].orEmpty()}, ${it.fields["country"].orEmpty()})" })
            append(".")
        }
    }
    val answer = buildJsonObject {
        put("reply", reply)
        putJsonArray("movieCards") {
            movies.forEach { m -> addJsonObject { put("id", m.id); put("title", m.fields["title"].orEmpty()); put("genre", m.fields["genre"].orEmpty()) } }
        }
        putJsonArray("liveTvCards") {
            channels.forEach { c -> addJsonObject { put("id", c.id); put("channelName", c.fields["name"].orEmpty()) } }
        }
    }
    return 200 to answer.toString()
}

private fun errorJson(message: String): String = buildJsonObject { put("error", message) }.toString()

// "MOVIE: id=7 | title=Dune | genre=Sci-Fi" -> kind MOVIE with the three fields.
private fun parseLine(line: String): CatalogLine? {
    val kind = line.substringBefore(':', "").trim()
    if (kind != "MOVIE" && kind != "LIVETV") return null
    val fields = line.substringAfter(':').split('|')
        .filter { '=' in it }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    return CatalogLine(kind, fields).takeIf { it.id.isNotEmpty() }
}

private fun words(text: String): List<String> =
    text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

// One word starts with the other ("thrillers" finds "Thriller"); words under 3 letters must be equal.
private fun matches(promptWord: String, fieldWords: List<String>): Boolean = fieldWords.any {
    it == promptWord || (minOf(it.length, promptWord.length) >= 3 && (it.startsWith(promptWord) || promptWord.startsWith(it)))
}
