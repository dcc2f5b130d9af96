/*
 * Tracks whether a notification message has been seen by storing a SHA-256 hex digest of its
 * trimmed text. isUnread compares the current message against the stored digest, so any change in
 * the text counts as unread again.
 */
package com.belbenix.lpvision

import android.content.Context
import java.security.MessageDigest

object NotificationReadStore {
    fun isUnread(context: Context, message: String? = DataHolder.globalMessage): Boolean {
        // Null, empty or whitespace-only messages are never unread, and markRead skips them.
        val fingerprint = fingerprint(message) ?: return false
        return context.getSharedPreferences("notification_read", Context.MODE_PRIVATE)
            .getString("message", null) != fingerprint
    }

    fun markRead(context: Context, message: String?) {
        val fingerprint = fingerprint(message) ?: return
        context.getSharedPreferences("notification_read", Context.MODE_PRIVATE)
            .edit().putString("message", fingerprint).apply()
    }

    private fun fingerprint(message: String?) = message?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { value -> "%02x".format(value) } }
}
