package com.example.data

import java.util.UUID

/** A movie the AI recommends; [rating] is text as the model sends it, blank when unknown. */
data class AiMovieCard(
    val id: String,
    val title: String,
    val posterUrl: String = "",
    val genre: String = "",
    val rating: String = "",
    val trailerUrl: String = "",
    val videoUrl: String = ""
)

data class AiSeriesCard(
    val id: String,
    val title: String,
    val posterUrl: String = "",
    val genre: String = "",
    val seasonsCount: Int = 1,
    val rating: String = "",
    val trailerUrl: String = ""
)

/** A live channel the AI recommends; [scheduleTime] is the programme it names, blank when none. */
data class AiLiveTvCard(
    val id: String,
    val channelName: String,
    val logoUrl: String = "",
    val scheduleTime: String = "",
    val streamUrl: String = ""
)

data class AiPlayTubeCard(
    val id: String,
    val title: String,
    val channelName: String = "",
    val thumbnailUrl: String = ""
)

data class AiCourseCard(
    val id: String,
    val title: String,
    val lessonsCount: Int = 0,
    val posterUrl: String = ""
)

/**
 * One chat message. [role] is "user" or "assistant"; [content] is the text as typed or as the
 * model sent it, [cleanText] the text shown (blank means [content]). An assistant reply carries
 * its recommendations as the card lists.
 */
data class AiMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val content: String,
    val cleanText: String = "",
    val movieCards: List<AiMovieCard> = emptyList(),
    val seriesCards: List<AiSeriesCard> = emptyList(),
    val liveTvCards: List<AiLiveTvCard> = emptyList(),
    val playTubeCards: List<AiPlayTubeCard> = emptyList(),
    val courseCards: List<AiCourseCard> = emptyList()
)

data class AiConversationSession(
    val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val messages: List<AiMessage> = emptyList()
)

/** What the assistant is told about the viewer and the catalog with each prompt. */
data class AiUserContext(
    val userName: String,
    val profileId: String,
    val isVip: Boolean,
    val continueWatchingTitles: List<String>,
    val enrolledCourses: List<String>,
    val watchlistGenres: List<String>,
    val selectedCatalogSummary: String,
    val preferredLanguage: String,
    val mentionedTitles: List<String>
)
