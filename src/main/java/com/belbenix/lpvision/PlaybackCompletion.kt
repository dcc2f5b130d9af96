package com.belbenix.lpvision

import kotlin.math.min

object PlaybackCompletion {
    private const val MAX_TRAILER_MS = 45_000L

    /** Treat the last 5% of an item, at most 45 seconds, as finished. */
    fun finished(position: Long, duration: Long): Boolean =
        duration > 0 && position >= duration - min(MAX_TRAILER_MS, duration / 20)
}
