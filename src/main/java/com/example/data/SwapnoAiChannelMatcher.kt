package com.example.data

/**
 * Picks live channels for the AI: which ones a prompt is about, and which catalog channel an AI
 * card stands for. Matching ignores case, spaces and punctuation.
 */
object SwapnoAiChannelMatcher {

    private const val NAME_SCORE = 5
    private const val CATEGORY_SCORE = 3
    private const val COUNTRY_SCORE = 2

    private val stopWords = setOf(
        "the", "and", "are", "for", "with", "what", "which", "who", "now", "on", "in", "me", "to", "of",
        "a", "an", "is", "any", "some", "show", "find", "watch", "tv", "channel", "channels", "live"
    )

    /**
     * Ranks [allChannels] for [query]. A channel whose whole name appears in the prompt ranks first;
     * then each prompt word scores when it matches a word of the channel's name (5), category (3)
     * or country (2). Channels named in [mentionedNames] (lowercase) are left out. Channels that
     * score nothing follow the scoring ones in catalog order, so the assistant always has some
     * channels to choose from. At most [limit] channels are returned.
     */
    fun rankChannelsForPrompt(
        allChannels: List<LiveChannel>,
        query: String,
        mentionedNames: Set<String>,
        limit: Int
    ): List<LiveChannel> {
        val promptWords = words(query).filter { it !in stopWords }.toSet()
        val promptKey = normalize(query)
        return allChannels
            .filter { it.name.lowercase() !in mentionedNames }
            .map { channel ->
                val nameKey = normalize(channel.name)
                var score = if (nameKey.length >= 3 && promptKey.contains(nameKey)) NAME_SCORE * 4 else 0
                score += NAME_SCORE * promptWords.count { matches(it, words(channel.name)) }
                score += CATEGORY_SCORE * promptWords.count { matches(it, words(channel.category)) }
                score += COUNTRY_SCORE * promptWords.count { matches(it, words(channel.country)) }
                channel to score
            }
            .sortedByDescending { it.second }
            .take(limit.coerceAtLeast(0))
            .map { it.first }
    }

    /**
     * The catalog channel an AI card stands for: the one with this [id], else the one with this
     * [name], else the one whose name contains the card's name or is contained in it (the closest
     * in length). Null when none fits.
     */
    fun findBestChannelMatch(channels: List<LiveChannel>, id: String, name: String): LiveChannel? {
        if (id.isNotBlank()) channels.firstOrNull { it.id == id }?.let { return it }
        val key = normalize(name)
        if (key.isEmpty()) return null
        channels.firstOrNull { normalize(it.name) == key }?.let { return it }
        return channels
            .filter { val other = normalize(it.name); other.isNotEmpty() && (other.contains(key) || key.contains(other)) }
            .minByOrNull { kotlin.math.abs(normalize(it.name).length - key.length) }
    }

    private fun words(text: String): List<String> =
        text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    private fun normalize(text: String): String = words(text).joinToString("")

    // A prompt word matches a field word when one starts with the other, so "movies" finds
    // "Movie" and "sport" finds "Sports"; words under 3 letters must match exactly.
    private fun matches(promptWord: String, fieldWords: List<String>): Boolean = fieldWords.any {
        it == promptWord || (minOf(it.length, promptWord.length) >= 3 && (it.startsWith(promptWord) || promptWord.startsWith(it)))
    }
}
