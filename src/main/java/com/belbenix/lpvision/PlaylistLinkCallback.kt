/*
 * Turns a playlist-link reply into a portal Link for the caller, posted on the main thread. The
 * reply yields a URL only when it is successful, small and carries a 64-character lowercase hex
 * code; the URL is root plus playlist-portal.php with that code. With no URL, a sign_in_required
 * status and recover set, it tries once to discover a linked account, obtain a fresh session and
 * call createPlaylistLink again with recover off.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Response

internal class PlaylistLinkCallback(
        private val callback: (PlaylistPortal.Link) -> Unit,
        private val root: HttpUrl,
        private val recover: Boolean,
        private val context: Context,
        private val prefs: SharedPreferences
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            PanelAccounts.handler.post { callback(PlaylistPortal.Link()) }
        }
        override fun onResponse(call: Call, response: Response) {
            val json = response.use {
                // Malformed JSON or a body that is not an object becomes null instead of throwing.
                runCatching {
                    val source = it.body?.source() ?: return@use null
                    // Bodies larger than 1 KiB are ignored.
                    source.request(1025)
                    if (source.buffer.size > 1024L) null
                    else JsonParser.parseString(source.readUtf8()).asJsonObject
                }.getOrNull()
            }
            // Fields that are objects or arrays are treated as absent.
            val code = json?.get("code")?.takeIf { it.isJsonPrimitive }?.asString
            val status = json?.get("status")?.takeIf { it.isJsonPrimitive }?.asString
            val url = if (code != null && response.isSuccessful &&
                    Regex("[a-f0-9]{64}").matches(code)) root.newBuilder()
                    .addPathSegment("playlist-portal.php").addQueryParameter("code", code)
                    .build().toString() else null
            PanelAccounts.handler.post {
                // Without a session, try once to obtain one through a linked account.
                if (url == null && status == "sign_in_required" && recover) {
                    PanelAccounts.discover(context) { accounts ->
                        val fallback = accounts?.activationCandidate()
                        // If the lookup fails or yields no candidate, the caller gets the original
                        // status with no URL.
                        if (fallback == null) callback(PlaylistPortal.Link(null, status)) else {
                            PanelAccounts.request("status", context, fallback.dns, fallback.username,
                                fallback.password, issuePlaylistSession = true) { access ->
                                val session = access.playlist_session
                                    ?.takeIf { token -> Regex("[a-f0-9]{64}").matches(token) }
                                // A session is kept only if it is 64 lowercase hex characters;
                                // otherwise the original status is returned.
                                if (session == null) callback(PlaylistPortal.Link(null, status)) else {
                                    prefs.edit().putString("PLAYLIST_SESSION", session)
                                        .putLong("PLAYLIST_SESSION_REFRESHED_AT", System.currentTimeMillis())
                                        .apply()
                                    // recover = false means a second sign_in_required reply ends
                                    // with a URL-less Link instead of looping.
                                    PanelAccounts.createPlaylistLink(context, callback, recover = false)
                                }
                            }
                        }
                    }
                } else callback(PlaylistPortal.Link(url, status))
            }
        }
    }
