package com.belbenix.lpvision

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Recently opened items and saved favourites of every ContentType, newest first, as JSON lists.
 */
object HistoryManager {
    private const val PREFS = "HISTORY_PREFS"
    private const val HISTORY = "history"
    private const val FAVORITES = "favorites"
    private const val MAX_HISTORY = 100
    private val gson = Gson()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // An unreadable list reads as empty rather than breaking the screens that show it.
    private fun read(context: Context, key: String): List<HistoryItem> {
        val json = prefs(context).getString(key, null) ?: return emptyList()
        return runCatching {
            gson.fromJson<List<HistoryItem>>(json, object : TypeToken<List<HistoryItem>>() {}.type)
        }.getOrNull().orEmpty()
    }

    private fun write(context: Context, key: String, items: List<HistoryItem>) {
        prefs(context).edit().putString(key, gson.toJson(items)).apply()
    }

    fun getHistory(context: Context): List<HistoryItem> = read(context, HISTORY)

    fun getFavorites(context: Context): List<HistoryItem> = read(context, FAVORITES)

    /** Moves the item to the front, dropping an older entry of the same id and type. */
    fun addToHistory(context: Context, item: HistoryItem) {
        val rest = getHistory(context).filterNot { it.id == item.id && it.type == item.type }
        write(context, HISTORY, (listOf(item) + rest).take(MAX_HISTORY))
    }

    fun toggleFavorite(context: Context, item: HistoryItem) {
        val favorites = getFavorites(context)
        val rest = favorites.filterNot { it.id == item.id && it.type == item.type }
        write(context, FAVORITES, if (rest.size < favorites.size) rest else listOf(item) + rest)
    }

    fun isFavorite(context: Context, id: Int, type: ContentType): Boolean =
        getFavorites(context).any { it.id == id && it.type == type }

    fun clearHistory(context: Context) {
        prefs(context).edit().remove(HISTORY).apply()
    }

    fun clearHistory(context: Context, type: ContentType) {
        write(context, HISTORY, getHistory(context).filterNot { it.type == type })
    }

    /** Sign-out: the next account starts with no history or favourites. */
    fun clearAllSessionData(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
