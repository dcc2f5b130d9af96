/*
 * Record of one match: optional start time, two teams, phase, detail, venue.
 */
package com.belbenix.lpvision

import java.time.Instant

data class SportsMatch(
    val id: String,
    val start: Instant?,
    val home: SportsTeam,
    val away: SportsTeam,
    val phase: MatchPhase,
    val detail: String,
    val venue: String,
)
