/*
 * Keeps playback positions, watched flags, durations and update times in a SharedPreferences file
 * named from a hash of the saved server and user, so each account has its own progress. Keys come
 * from vodKey and seriesEpisodeKey, and each base key has sibling entries ending in _duration,
 * _watched and _updated. saveMs records positions and, when the title is in history, caches its
 * metadata; continuing later joins that cache with history to build the continue-watching list,
 * newest first. For a series, a queued next episode wins over the most recently updated episode in
 * progress. An activity extension asks whether to resume, showing the position through
 * formatResumeLabel.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import com.google.gson.Gson
import java.security.MessageDigest

object PlaybackProgressStore {
    /**
     * saveMs ignores positions under 5 s, but continue watching only lists items from 10 s, so a
     * position between 5 and 10 s is stored but not shown.
     */
    private const val MIN_PROGRESS_TO_SAVE_MS = 5_000L
    const val MIN_RESUME_MS = 10_000L

    fun vodKey(streamId: Int) = "vod_$streamId"
    fun seriesEpisodeKey(seriesId: Int, episodeId: String) = "series_${seriesId}_${episodeId.trim()}"

    private fun prefs(context: Context): SharedPreferences {
        val account = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // Trailing slashes are trimmed from DNS so that "host/" and "host" give the same identity;
        // the SHA-256 digest becomes a 64-character hex suffix for the file name.
        val identity = "${account.getString("DNS", "").orEmpty().trimEnd('/')}\n${account.getString("USER", "").orEmpty()}"
        val scope = MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return context.getSharedPreferences("playback_progress_v2_$scope", Context.MODE_PRIVATE)
    }

    fun getMs(context: Context, key: String): Long = prefs(context).getLong(key, 0L)

    fun saveMs(context: Context, key: String, positionMs: Long, durationMs: Long = C.TIME_UNSET) {
        // Below the threshold nothing is written, not even the reset of the watched flag.
        if (positionMs < MIN_PROGRESS_TO_SAVE_MS) return
        val kind = if (key.startsWith("vod_")) ContentType.VOD else ContentType.SERIES
        // Any key without the vod_ prefix is treated as a series: "series_42_7" becomes "42_7" and
        // then 42, while "vod_15" gives 15. A non-numeric id gives null, which matches no history
        // item.
        val id = key.removePrefix(if (kind == ContentType.VOD) "vod_" else "series_").substringBefore('_').toIntOrNull()
        HistoryManager.getHistory(context).firstOrNull { it.id == id && it.type == kind }?.let { track(context, it) }

        // Only VOD keys with a known positive duration are checked for completion, so series
        // episodes always fall through to storing a position.
        if (durationMs > 0L && durationMs != C.TIME_UNSET && key.startsWith("vod_") && PlaybackCompletion.finished(positionMs, durationMs)) {
            markWatched(context, key, durationMs)
            return
        }
        prefs(context).edit().apply {
            putLong(key, positionMs)
            // Saving a position resets the watched flag, so watching a finished title again puts
            // it back in progress.
            putBoolean("${key}_watched", false)
            putLong("${key}_updated", System.currentTimeMillis())
            if (durationMs > 0L && durationMs != C.TIME_UNSET) putLong("${key}_duration", durationMs)
            apply()
        }
    }

    fun clear(context: Context, key: String) {
        prefs(context).edit().remove(key).remove("${key}_duration").remove("${key}_watched").remove("${key}_updated").apply()
    }

    fun markWatched(context: Context, key: String, duration: Long = 0L) {
        // Removing the position takes the title out of the resumable set while keeping its watched
        // flag and timestamp; the inner apply() here is the editor's commit.
        prefs(context).edit().remove(key).putBoolean("${key}_watched", true).putLong("${key}_updated", System.currentTimeMillis()).apply {
            if (duration > 0L) putLong("${key}_duration", duration)
            apply()
        }
    }

    fun watched(context: Context, key: String): Boolean = prefs(context).getBoolean("${key}_watched", false)
    fun durationMs(context: Context, key: String): Long = prefs(context).getLong("${key}_duration", 0L)
    fun updated(context: Context, key: String): Long = prefs(context).getLong("${key}_updated", 0L)

    /**
     * The suffix checks skip _duration and _updated entries, and the Long check drops the Boolean
     * _watched ones, leaving positions of at least 10 s.
     */
    private fun activeEpisodes(context: Context, seriesId: Int): Set<String> =
        prefs(context).all.filter { (key, value) ->
            key.startsWith("series_${seriesId}_") && !key.endsWith("_duration") &&
                !key.endsWith("_updated") && value is Long && value >= MIN_RESUME_MS
        }.keys

    fun hasSeriesProgress(context: Context, seriesId: Int): Boolean =
        activeEpisodes(context, seriesId).isNotEmpty() || prefs(context).contains("next_series_$seriesId")

    fun rememberEpisode(context: Context, seriesId: Int, episodeId: String) {
        // Remembering an episode drops any queued next episode for that series.
        prefs(context).edit().putString("last_series_$seriesId", episodeId).remove("next_series_$seriesId").apply()
    }

    fun queueNext(context: Context, seriesId: Int, next: String?) {
        prefs(context).edit().also {
            if (next == null) it.remove("next_series_$seriesId")
            else {
                // Stamping _updated on the queued episode makes it sort as recent in continuing.
                it.putString("next_series_$seriesId", next); it.putLong("${seriesEpisodeKey(seriesId, next)}_updated", System.currentTimeMillis())
            }
        }.apply()
    }

    fun continueEpisode(context: Context, seriesId: Int): String? {
        val explicitNext = prefs(context).getString("next_series_$seriesId", null)
        // A queued episode already marked watched is skipped. Otherwise the key with the newest
        // _updated is turned back into an episode id, so "series_42_7" gives "7".
        if (explicitNext != null && !watched(context, seriesEpisodeKey(seriesId, explicitNext))) return explicitNext
        return activeEpisodes(context, seriesId).maxByOrNull { updated(context, it) }?.removePrefix("series_${seriesId}_")
    }

    fun progressKey(context: Context, item: HistoryItem): String? = when (item.type) {
        ContentType.VOD -> vodKey(item.id)
        ContentType.SERIES -> continueEpisode(context, item.id)?.let { seriesEpisodeKey(item.id, it) }
        else -> null
    }

    /** Caches the item's metadata so it can be listed under continue watching. */
    fun track(context: Context, item: HistoryItem) {
        prefs(context).edit().putString("item_${item.type}_${item.id}", Gson().toJson(item)).apply()
    }

    /**
     * Continue watching combines the metadata cache above with the history,
     * keeps items that have saved progress and orders them by the most recent
     * checkpoint, at most 50.
     */
    fun continuing(context: Context): List<HistoryItem> {
        // Entries that fail to parse are skipped instead of throwing.
        val cached = prefs(context).all.filterKeys { it.startsWith("item_") }.values.mapNotNull {
            runCatching { Gson().fromJson(it as String, HistoryItem::class.java) }.getOrNull()
        }
        // Cached items come first, so distinctBy keeps them over history entries with the same
        // type and id. item.timestamp is used only when progressKey is null, since updated returns
        // 0 rather than null.
        return (cached + HistoryManager.getHistory(context))
            .distinctBy { it.type to it.id }
            .filter { item ->
                when (item.type) {
                    ContentType.VOD -> getMs(context, vodKey(item.id)) >= MIN_RESUME_MS
                    ContentType.SERIES -> hasSeriesProgress(context, item.id)
                    else -> false
                }
            }
            .sortedByDescending { item ->
                progressKey(context, item)?.let { updated(context, it) } ?: item.timestamp
            }
            .take(50)
    }

    fun removeContinuing(context: Context, item: HistoryItem) {
        if (item.type == ContentType.VOD) clear(context, vodKey(item.id))
        else if (item.type == ContentType.SERIES) {
            val prefs = prefs(context); val edit = prefs.edit()
            activeEpisodes(context, item.id).forEach {
                // Only episodes with at least 10 s of progress are cleared; their _watched flags
                // and last_series_ remain.
                edit.remove(it).remove("${it}_duration").remove("${it}_updated")
            }
            edit.remove("next_series_${item.id}").apply()
        }
    }

    fun formatResumeLabel(ms: Long): String {
        // Integer division drops milliseconds and minutes are not split into hours: 125_400 gives
        // "2:05" and 3_725_000 gives "62:05".
        val total = ms / 1000
        val minutes = total / 60
        val seconds = total % 60
        return "%d:%02d".format(minutes, seconds)
    }
}

/**
 * Cancelling the dialog calls onFromStart, the same as choosing to start over.
 */
fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit
) {
    VisionDialogs.builder(this)
        .setTitle(R.string.l10n_resume_question)
        .setMessage(
            tr(
                R.string.l10n_resume_message,
                PlaybackProgressStore.formatResumeLabel(positionMs)
            )
        )
        .setPositiveButton(R.string.l10n_continue) { _, _ -> onContinue() }
        .setNegativeButton(R.string.l10n_start_over) { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}
