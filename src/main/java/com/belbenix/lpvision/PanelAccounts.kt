/*
 * Talks to the account panel over HTTPS and keeps the player's sign-in in step with it. Every
 * request is a JSON POST carrying a per-install device key from deviceKey. Replies arrive through
 * the callback classes, which post results back on the main-thread handler. onResume and onPause
 * track one foreground activity and drive a 60-second poll. Each poll sends a status request for
 * the stored credentials and, depending on the reply, refreshes the playlist session and license
 * or wipes the sign-in and returns to LoginActivity.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object PanelAccounts {
    /**
     * Shared client for every panel call. Redirects are not followed, so a 3xx reply reaches the
     * callbacks as an unsuccessful response. Each call is capped at 20 seconds overall unless a
     * call overrides it, as discover does.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val gson = Gson()
    /**
     * The poll and all result callbacks run on this main-thread handler.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Held weakly so a tracked activity can still be garbage-collected; set by onResume, cleared
     * by onPause and read by checkCurrent.
     */
    private var foreground = WeakReference<Activity?>(null)
    /**
     * True while a status check is in flight, so an overlapping poll or resume does not send a
     * second request.
     */
    private var checking = false

    /** Rechecks the signed-in account every minute while an activity is in front. */
    private val poll = object : Runnable {
        override fun run() { checkCurrent(); handler.postDelayed(this, 60_000L) }
    }

    /**
     * Returns the install's device key, creating it on first use as 32 SecureRandom bytes written
     * as 64 lowercase hex characters in a preferences file of its own. It is synchronized so two
     * first callers cannot each store a different key.
     */
    @Synchronized
    private fun deviceKey(context: Context): String {
        val prefs = context.getSharedPreferences("playlist_device_identity", Context.MODE_PRIVATE)
        prefs.getString("device_key", null)?.let { return it }
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Masking with 0xff keeps each byte to two digits: byte -1 becomes 255 and formats as "ff"
        // instead of a sign-extended "ffffffff".
        val created = bytes.joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
        prefs.edit().putString("device_key", created).apply()
        return created
    }

    /**
     * Sends one panel request for the given action and credentials; RequestCallback hands the
     * reply to callback on the main thread.
     */
    fun request(
        action: String, context: Context, dns: String, user: String, pass: String,
        issuePlaylistSession: Boolean = false, privateDns: Boolean = false,
        callback: (PanelAccess) -> Unit
    ) {
        val json = gson.toJson(mapOf(
            "action" to action, "mac" to MainActivity.getMacAddress(context), "dns" to dns,
            "username" to user, "password" to pass, "issue_playlist_session" to issuePlaylistSession,
            "device_key" to deviceKey(context), "private_dns" to privateDns
        ))
        val request = Request.Builder()
            .url("https://panel.example/SLIMPLAYER/panel/client-access.php").post(json.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(request).enqueue(RequestCallback(callback))
    }

    /** Requests a playlist portal link for the stored playlist session. */
    fun createPlaylistLink(
        context: Context,
        callback: (PlaylistPortal.Link) -> Unit,
        recover: Boolean = true
    ) {
        // The base address is checked before use. If it is not HTTPS or its host ends in .invalid,
        // the caller gets an empty Link with no network call.
        val root = "https://panel.example/SLIMPLAYER/panel/".toHttpUrlOrNull()
        if (root == null || !root.isHttps || root.host.endsWith(".invalid")) {
            handler.post { callback(PlaylistPortal.Link()) }
            return
        }
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // May be null when no session is stored yet; PlaylistLinkCallback can then try to obtain
        // one while recover is true.
        val session = prefs.getString("PLAYLIST_SESSION", null)
        val json = gson.toJson(mapOf(
            "mac" to MainActivity.getMacAddress(context),
            "session" to session,
            "device_key" to deviceKey(context)
        ))
        val request = Request.Builder()
            .url(root.newBuilder().addPathSegment("playlist-link.php").build())
            .post(json.toRequestBody("application/json".toMediaType())).build()
        // recover is passed along so the callback makes at most one recovery attempt.
        client.newCall(request).enqueue(
            PlaylistLinkCallback(callback, root, recover, context, prefs)
        )
    }

    /** Fetches the accounts linked to this device; null when the lookup fails. */
    fun discover(context: Context, callback: (List<LinkedAccount>?) -> Unit) {
        val payload = gson.toJson(
            mapOf(
                "mac" to MainActivity.getMacAddress(context),
                "device_key" to deviceKey(context)
            )
        )
        val request = Request.Builder()
            .url("https://panel.example/SLIMPLAYER/panel/device-accounts.php")
            .header("Cache-Control", "no-store")
            .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // Replaces the client's 20-second call timeout with 8 seconds for this lookup only.
        client.newCall(request).apply { timeout().timeout(8, TimeUnit.SECONDS) }
            .enqueue(DiscoverCallback(callback))
    }

    /**
     * Maps a panel status to a user-facing string; any status not listed falls back to the
     * unavailable message.
     */
    fun message(context: Context, access: PanelAccess): String =
        context.getString(
            when (access.status) {
                "invalid_account" -> R.string.elite_sign_in_failed
                "payment_required" -> R.string.player_trial_expired
                "expired" -> R.string.account_panel_expired
                "disabled" -> R.string.account_panel_disabled
                "unregistered" -> R.string.elite_sign_in_failed
                "server_not_allowed" -> R.string.elite_dns_not_allowed
                "credentials_changed" -> R.string.account_panel_changed
                "provided_account_required" -> R.string.elite_sign_in_failed
                else -> R.string.account_panel_unavailable
            }
        )

    fun onResume(activity: Activity) {
        // Login, splash, launch and update screens are never tracked, so no account check runs
        // while they are in front.
        if (activity is LoginActivity || activity is SplashActivity ||
            activity is LaunchActivity || activity is UpdateActivity) return
        foreground = WeakReference(activity)
        // Removing the pending poll first keeps a single chain even when onResume runs repeatedly;
        // the check runs at once, then every minute.
        handler.removeCallbacks(poll)
        checkCurrent()
        handler.postDelayed(poll, 60_000L)
    }

    fun onPause(activity: Activity) {
        // Only the tracked activity stops polling; pausing any other activity leaves the tracked
        // one and its poll in place.
        if (foreground.get() === activity) { foreground.clear(); handler.removeCallbacks(poll) }
    }

    /**
     * A missing player_license stores a null status, which SharedPreferences treats as removing
     * the key, and a trial end of 0, so licenseCaption then returns null.
     */
    fun rememberLicense(context: Context, access: PanelAccess) {
        context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
            .putString("PLAYER_LICENSE_STATUS", access.player_license?.status)
            .putLong("PLAYER_TRIAL_UNTIL", access.player_license?.trial_until ?: 0L)
            .apply()
    }

    /** Caption for the last stored player license status, or null if none is stored. */
    fun licenseCaption(context: Context): String? {
        val prefs = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val status = prefs.getString("PLAYER_LICENSE_STATUS", null) ?: return null
        return PlayerLicense(
            status,
            prefs.getLong("PLAYER_TRIAL_UNTIL", 0L)
        ).caption(context)
    }

    /**
     * Skips the check when no activity is tracked, a check is already running, or any of DNS, USER
     * and PASS is empty.
     */
    private fun checkCurrent() {
        val activity = foreground.get() ?: return
        val prefs = activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        if (checking) return
        val dns = prefs.getString("DNS", "").orEmpty()
        val user = prefs.getString("USER", "").orEmpty()
        val pass = prefs.getString("PASS", "").orEmpty()
        if (dns.isEmpty() || user.isEmpty() || pass.isEmpty()) return
        checking = true
        // With no refresh time stored the reference is 0, so the age equals the current time and
        // renewal is asked for. A negative age from a clock set back also falls outside the range.
        // Both clauses need DataHolder.allowSelfRegistration.
        val sessionAge = System.currentTimeMillis() - prefs.getLong("PLAYLIST_SESSION_REFRESHED_AT", 0L)
        // Renew a missing playlist session or one older than 12 hours.
        val renew = DataHolder.allowSelfRegistration &&
            prefs.getString("PLAYLIST_SESSION", null).isNullOrBlank() ||
            DataHolder.allowSelfRegistration && sessionAge !in 0..43_200_000L
        request("status", activity.applicationContext, dns, user, pass, renew) { access ->
            var effective = access
            // When the panel is unreachable, a stored testing license whose trial end in seconds
            // has passed counts as payment_required. Example: trialUntil 1000 with now 2000
            // matches 1..now, while 0 means no end is stored and never matches.
            if (access.status == "unavailable" &&
                prefs.getString("PLAYER_LICENSE_STATUS", null) == "testing") {
                val now = System.currentTimeMillis() / 1_000L
                val trialUntil = prefs.getLong("PLAYER_TRIAL_UNTIL", 0L)
                if (trialUntil in 1..now) {
                    effective = PanelAccess(status = "payment_required")
                }
            }
            // Cleared before any early return so the next poll can run even if the activity is
            // gone.
            checking = false
            val current = foreground.get() ?: return@request
            // The reply is dropped if the activity is ending or the stored credentials changed
            // while it was in flight, so a stale reply cannot overwrite or clear a newer sign-in.
            if (current.isFinishing || current.isDestroyed ||
                prefs.getString("DNS", "") != dns || prefs.getString("USER", "") != user ||
                prefs.getString("PASS", "") != pass) return@request
            if (effective.allowed || effective.status == "payment_required") {
                // A session is stored only for allowed or payment_required replies that carry one,
                // and storing it resets the age checked above.
                if (!effective.playlist_session.isNullOrBlank()) {
                    prefs.edit().putString("PLAYLIST_SESSION", effective.playlist_session)
                        .putLong(
                            "PLAYLIST_SESSION_REFRESHED_AT",
                            System.currentTimeMillis()
                        )
                        .apply()
                }
            }
            if (effective.allowed || effective.status == "payment_required") {
                rememberLicense(current, effective)
            }
            // Only replies whose revokesSession is true sign the user out. Credentials and session
            // are removed, the local cache is cleared, the reason is shown, and LoginActivity
            // starts in a new task that replaces the back stack.
            if (!effective.revokesSession()) return@request
            prefs.edit().remove("DNS").remove("USER").remove("PASS")
                .remove("PLAYLIST_SESSION")
                .remove("PLAYLIST_SESSION_REFRESHED_AT")
                .apply()
            LpVisionApp.getInstance().repository.clearLocalSessionCache(current)
            Toast.makeText(current, message(current, effective), Toast.LENGTH_LONG).show()
            current.startActivity(DeviceMode.route(current, Intent(current, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)))
        }
    }
}
