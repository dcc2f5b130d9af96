package com.belbenix.lpvision

import android.content.Context

/**
 * Favourite live channels, kept as a set of stream ids.
 */
object FavoriteManager {
    private const val PREFS = "FAVORITE_PREFS"
    private const val IDS = "live_ids"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun ids(context: Context): Set<String> = prefs(context).getStringSet(IDS, null) ?: emptySet()

    fun isFavorite(context: Context, streamId: Int): Boolean = streamId.toString() in ids(context)

    fun toggleFavorite(context: Context, streamId: Int) {
        // A copy is written, as the set returned by getStringSet must not be modified.
        val ids = ids(context).toMutableSet()
        if (!ids.remove(streamId.toString())) ids.add(streamId.toString())
        prefs(context).edit().putStringSet(IDS, ids).apply()
    }

    fun clearAll(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
