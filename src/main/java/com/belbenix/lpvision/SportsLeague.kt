package com.belbenix.lpvision

/**
 * path is the scoreboard API's sport/league segment, e.g. "soccer/eng.1".
 */
data class SportsLeague(
    val path: String,
    val name: String
)
