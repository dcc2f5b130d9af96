/*
 * Holds a team's name plus an optional badge and score string.
 */
package com.belbenix.lpvision

data class SportsTeam(
    val name: String,
    val badge: String?,
    val score: String?,
)
