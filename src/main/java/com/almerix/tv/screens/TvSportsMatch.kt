/*
 * Holds one sports fixture as plain strings for the TV screens.
 */
package com.almerix.tv.screens

/**
 * Scores, minute and period default to empty strings and channels to an empty list, so a fixture
 * can be built without live data.
 */
data class TvSportsMatch(
    val id: String,
    val competitionName: String,
    val sportType: String,
    val title: String,
    val roundName: String,
    val venue: String,
    val startTime: String,
    val status: String,
    val homeTeamName: String,
    val awayTeamName: String,
    val homeTeamLogo: String,
    val awayTeamLogo: String,
    val homeScore: String = "",
    val awayScore: String = "",
    val liveMinute: String = "",
    val currentPeriod: String = "",
    val channels: List<TvSportsMatchChannel> = emptyList()
)
