/*
 * Builds the VPN account from saved login preferences and the device MAC, or returns null when any
 * part is missing. The tag is a 64-character SHA-256 hex string over NUL-separated values, so
 * changing any one of them yields a new tag.
 */
package com.belbenix.lpvision

import android.content.Context
import java.security.MessageDigest

internal data class VpnAccount(
    val mac: String,
    val username: String,
    val password: String,
    val tag: String,
) {
    /**
     * Keeps the credentials out of logs and string templates, while data-class equality still
     * compares every field.
     */
    override fun toString() = "VpnAccount(redacted)"

    companion object {
        fun read(context: Context): VpnAccount? {
            val preferences = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            val username = preferences.getString("USER", "").orEmpty()
            val password = preferences.getString("PASS", "").orEmpty()
            val server = preferences.getString("DNS", "").orEmpty()
            val mac = MainActivity.getMacAddress(context)
            // The password is only checked for emptiness, so a whitespace-only password is
            // accepted.
            if (username.isBlank() || password.isEmpty() || server.isBlank() || mac == "02:00:00:00:00:00") return null
            // The tag identifies the account by hashing device, server and credentials together.
            val digest = MessageDigest.getInstance("SHA-256").digest("$mac\u0000$server\u0000$username\u0000$password".toByteArray())
            // Each byte becomes two lowercase hex digits, and negative bytes print as their
            // unsigned form, so -1 gives "ff".
            val tag = digest.joinToString("") { "%02x".format(it) }
            return VpnAccount(mac, username, password, tag)
        }
    }
}
