/*
 * Models the panel's access verdict and parses it from a response body of at most 8 KiB. A
 * missing, oversized, malformed or unreadable body gives the default denied, "unavailable" value
 * instead of an error. revokesSession is true only for a denied verdict with one of six listed
 * statuses.
 */
package com.belbenix.lpvision

import com.google.gson.Gson
import okhttp3.ResponseBody

data class PanelAccess(
    val allowed: Boolean = false,
    val status: String = "unavailable",
    val message: String? = null,
    val expiry_date: String? = null,
    val playlist_session: String? = null,
    val player_license: PlayerLicense? = null
) {
    fun revokesSession() = !allowed && status in setOf(
        "disabled", "expired", "credentials_changed", "unregistered",
        "provided_account_required", "payment_required"
    )

    companion object {
        fun read(body: ResponseBody?): PanelAccess = try {
            // Keep the response bounded even if the Content-Length header
            // is missing or incorrect.
            if (body == null || body.contentLength() > 8 * 1024) PanelAccess()
            else {
                val source = body.source()
                // Requesting one byte past the limit lets an oversized body show up in the buffer
                // size without reading all of it.
                source.request(8 * 1024 + 1)
                if (source.buffer.size > 8 * 1024) PanelAccess()
                else Gson().fromJson(source.readUtf8(), PanelAccess::class.java) ?: PanelAccess()
            }
        } catch (e: Exception) {
            PanelAccess()
        }
    }
}
