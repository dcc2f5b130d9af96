package com.belbenix.lpvision

import java.time.Instant

/**
 * stale marks a cached board shown because the latest fetch failed.
 */
data class SportsBoard(
    val matches: List<SportsMatch>,
    val updated: Instant,
    val stale: Boolean = false
)
