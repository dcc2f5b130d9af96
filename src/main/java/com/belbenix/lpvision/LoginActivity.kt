/*
 * Runs the sign-in screen. It loads the panel config to choose between a polled device-playlist
 * screen (self-registration) and a credentials form, then signs in and opens HomeActivity. Control
 * runs from loadMode to render, then to loadPlaylists or the form callback, then to authenticate
 * or authenticatePrivate, and ends in enter, paymentRequired or failed. The flags authenticating,
 * configPending and listPending stop requests from overlapping, and each async callback checks
 * active() and these flags before touching the UI. Credentials saved in prefs start one automatic
 * sign-in on the first config load, shown on a progress screen while restoringAccount is set.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

open class LoginActivity : VisionActivity() {
    /**
     * Holds the DNS, USER and PASS keys that enter writes and that loadMode reads for the
     * automatic sign-in; render reads USER to prefill the form.
     */
    private val prefs by lazy { getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE) }
    /**
     * Getters, so each access reads the current instance from the application object.
     */
    private val repository get() = LpVisionApp.getInstance().repository
    private val dnsManager get() = LpVisionApp.getInstance().dnsManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * render clears both and then sets one of them, so whichever is non-null names the screen now
     * shown; loadPlaylists compares identity against it to drop stale results.
     */
    private var form: ProvidedAccountScreen? = null
    private var playlist: DevicePlaylistScreen? = null
    /**
     * Stays null until a config response first arrives; while null, failures show the full-screen
     * progress or retry view.
     */
    private var selfRegistration: Boolean? = null
    private var dnsMode = RegistrationDnsMode.LISTED
    /**
     * Set at the start of every sign-in and cleared only in paymentRequired and failed; after
     * enter the activity finishes with it still set.
     */
    private var authenticating = false
    private var configPending = false
    private var listPending = false
    /**
     * Playlist id mapped to license status from the previous poll; null before the first
     * successful poll, so that poll activates nothing.
     */
    private var observedPlaylists: Map<Int, String?>? = null
    private var resumed = false
    private var manual = false
    /**
     * restoreSavedAccount allows one automatic sign-in from prefs; restoringAccount marks that
     * sign-in as running so status text goes to the progress screen.
     */
    private var restoreSavedAccount = true
    private var restoringAccount = false
    /**
     * Polls playlists every 5 seconds while resumed; onPause removes it, and the resumed check
     * stops a run that was already queued.
     */
    private val check = object : Runnable {
        override fun run() {
            if (!resumed) return
            if (playlist != null) loadPlaylists()
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        // Keeps the manual-form choice across recreation; when no state exists the defaults are no
        // manual form and a restore attempt.
        manual = state?.getBoolean("manual_form") ?: false
        restoreSavedAccount = state?.getBoolean("restore_account") ?: true
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back leaves the manual form for the playlist screen only when self-registration
                // is on and no sign-in is running; otherwise it closes the activity.
                if (selfRegistration == true && manual && !authenticating) {
                    manual = false
                    render()
                } else {
                    finish()
                }
            }
        })
        loadMode()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // onCreate already starts the first load, so this refresh runs only after a config has
        // arrived.
        if (selfRegistration != null && !authenticating) loadMode()
        handler.postDelayed(check, 5_000)
    }

    override fun onPause() {
        resumed = false
        handler.removeCallbacks(check)
        super.onPause()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("manual_form", manual)
        // Saved as true while a restore is running, so a recreated activity tries the saved
        // account again.
        out.putBoolean("restore_account", restoreSavedAccount || restoringAccount)
        super.onSaveInstanceState(out)
    }

    private fun active() = !isFinishing && !isDestroyed

    private fun loadMode(refreshQr: Boolean = false) {
        // Calls made while busy are dropped rather than queued.
        if (configPending || authenticating) return
        configPending = true
        // Only the first load replaces the screen with progress; later refreshes keep the current
        // screen.
        if (selfRegistration == null) showProgress(getString(R.string.elite_loading_account_mode))
        repository.getPanelConfig { config ->
            configPending = false
            // configPending is cleared first so a later call can fetch again even when this result
            // is ignored.
            if (!active() || authenticating) return@getPanelConfig
            if (config == null) {
                // On the first load a failure shows a retry screen; on later loads the message
                // appears only for a user-requested QR refresh.
                if (selfRegistration == null) showProgress(
                    getString(R.string.account_panel_unavailable),
                    true
                )
                else if (!authenticating && refreshQr) status(getString(R.string.account_panel_unavailable))
                return@getPanelConfig
            }
            val enabled = config.allow_self_registration == true
            // Disabled registration forces LISTED, and unknown strings map to LISTED; for example
            // allow true with "both" gives BOTH.
            val mode = if (!enabled) RegistrationDnsMode.LISTED else
                when (config.registration_dns_mode) {
                    "private" -> RegistrationDnsMode.PRIVATE
                    "both" -> RegistrationDnsMode.BOTH
                    else -> RegistrationDnsMode.LISTED
                }
            // Also true when no screen has been built yet, so the first successful config always
            // renders.
            val changed = enabled != selfRegistration || mode != dnsMode ||
                (playlist == null && form == null)
            selfRegistration = enabled
            dnsMode = mode
            if (!enabled) manual = false
            // Runs once: a blank DNS, user or password skips the restore and falls through to the
            // normal screen.
            if (restoreSavedAccount) {
                restoreSavedAccount = false
                val dns = prefs.getString("DNS", "").orEmpty()
                val user = prefs.getString("USER", "").orEmpty()
                val pass = prefs.getString("PASS", "").orEmpty()
                if (dns.isNotBlank() && user.isNotBlank() && pass.isNotBlank()) {
                    restoringAccount = true
                    // existing=true makes authenticateAt send a "status" request instead of
                    // "register".
                    authenticate(listOf(dns), user, pass, true)
                    return@getPanelConfig
                }
            }
            // With the mode unchanged, only the playlist screen refreshes; an open form is left as
            // it is.
            if (changed) render() else if (playlist != null) {
                if (refreshQr) playlist?.refreshLink()
                loadPlaylists()
            }
        }
    }

    /**
     * Replaces the whole content view, so any form or playlist view is removed, but the form and
     * playlist fields are left set.
     */
    private fun showProgress(message: String, retry: Boolean = false) {
        val ui = AccountScreenStyle(this)
        val content = ui.page().apply {
            gravity = Gravity.CENTER
            background = null
            addView(ui.ui.text(getString(R.string.app_name), 26f, true, Color.WHITE).apply { gravity = Gravity.CENTER })
            addView(ui.ui.text(message, 16f, false, Color.WHITE).apply {
                gravity = Gravity.CENTER
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                setPadding(ui.ui.dp(18), ui.ui.dp(14), ui.ui.dp(18), ui.ui.dp(14))
            })
            if (retry) {
                // Retry reloads the config without refreshing the QR link.
                val retryButton = ui.action(getString(R.string.l10n_retry)) { loadMode() }
                addView(retryButton, LinearLayout.LayoutParams(ui.ui.dp(210), ViewGroup.LayoutParams.WRAP_CONTENT))
                ui.focus(retryButton)
            }
        }
        show(FrameLayout(this).apply {
            tag = "elite_account_screen"
            setBackgroundColor(ThemeManager.backgroundColor)
            addView(ImageView(this@LoginActivity).apply {
                tag = "connecting_wallpaper"
                setImageResource(R.drawable.ino_screen_background)
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            addView(content, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        })
    }

    /**
     * Clearing both references first makes in-flight loadPlaylists results fail their identity
     * check.
     */
    private fun render(message: String = "") {
        form = null
        playlist = null
        if (selfRegistration == true && !manual) {
            // Self-registration screen; its secondary action switches to the manual form unless a
            // sign-in is running.
            DevicePlaylistScreen(
                activity = this,
                registration = true,
                onBack = ::finish,
                onRefresh = { loadMode(true) },
                requestUrl = { PanelAccounts.createPlaylistLink(this, it) },
                secondary = getString(R.string.l10n_sign_in_username) to {
                    if (!authenticating) {
                        manual = true
                        render()
                    }
                }
            ).also { playlist = it; show(it.root); it.status(message); loadPlaylists(message) }
            return
        }
        // The form gets a back action only in self-registration mode, where it returns to the
        // playlist screen.
        val self = selfRegistration == true
        form = ProvidedAccountScreen(
            activity = this,
            initialUsername = prefs.getString("USER", "").orEmpty(),
            onBack = if (self) ({ manual = false; render() }) else null,
            dnsMode = dnsMode
        ) { user, password, dnsText ->
            if (authenticating) return@ProvidedAccountScreen
            if (user.isBlank() || password.isBlank()) {
                status(getString(R.string.elite_enter_credentials))
                return@ProvidedAccountScreen
            }
            // An empty DNS outside PRIVATE mode tries the current server first, then the available
            // ones, deduplicated; for example current "a" and available ["a","b"] give ["a","b"].
            if (dnsText.isNullOrBlank() && dnsMode != RegistrationDnsMode.PRIVATE) {
                val candidates = (listOfNotNull(dnsManager.currentDns) +
                    dnsManager.availableServers()).filter { it.isNotBlank() }.distinct()
                if (candidates.isEmpty()) status(getString(R.string.l10n_no_servers))
                else authenticate(candidates, user, password, false)
                return@ProvidedAccountScreen
            }
            val dns = dnsText?.toHttpUrlOrNull()
            if (dns == null || dns.username.isNotEmpty() || dns.password.isNotEmpty() ||
                dns.query != null || dns.fragment != null ||
                dnsText.orEmpty().any(Char::isWhitespace)
            ) status(getString(R.string.elite_invalid_private_dns))
            else authenticatePrivate(dns.toString().trimEnd('/'), user, password)
        }.also { show(it.root); it.status(message, authenticating) }
    }

    /**
     * Theme styling is applied after every content swap.
     */
    private fun show(root: View) {
        setContentView(root)
        ThemeManager.applyScreen(this)
    }

    private fun loadPlaylists(message: String = "") {
        // Polls only while the playlist screen is shown, and never while a sign-in runs.
        val current = playlist ?: return
        if (listPending || authenticating) return
        listPending = true
        PanelAccounts.discover(this) { accounts ->
            listPending = false
            // The result is discarded if render built a new screen in the meantime.
            if (!active() || playlist !== current || authenticating) return@discover
            if (accounts == null) {
                // A null list means the request failed; the current entries stay and only the
                // status changes.
                current.status(message.ifEmpty { getString(R.string.elite_playlist_refresh_error) })
                return@discover
            }
            val previous = observedPlaylists
            // Playlists that appeared since the last poll or moved from expired to paid
            val activated = accounts.filter {
                // && binds tighter than ||: a new id counts unless its status is "expired", and an
                // old id counts on an expired-to-paid change; for example previous {1:"expired"}
                // with 1 now "paid" activates 1.
                previous != null && (!previous.containsKey(it.id) &&
                    it.player_license?.status != "expired" ||
                    previous[it.id] == "expired" && it.player_license?.status == "paid")
            }
            // Replaced only after activated is computed, so each change triggers once.
            observedPlaylists = accounts.associate { it.id to it.player_license?.status }
            current.status(message)
            current.setEntries(accounts.map { account ->
                DevicePlaylistScreen.Entry(
                    id = account.id,
                    title = account.server_name.ifBlank { dnsManager.displayName(account.dns) },
                    detail = listOfNotNull(account.username, account.player_license?.caption(this))
                        .joinToString(" · ")
                ) { if (!authenticating) authenticate(listOf(account.dns), account.username, account.password, true) }
            })
            // Signs in automatically only when exactly one playlist activated; with two the user
            // chooses.
            if (resumed && activated.size == 1 && !authenticating) {
                val account = activated.single()
                authenticate(listOf(account.dns), account.username, account.password, true)
            }
        }
    }

    /**
     * Tries a single server and goes straight to the "register" request, with no repository login
     * first.
     */
    private fun authenticatePrivate(dns: String, user: String, password: String) {
        authenticating = true
        val token = currentFocus
        token?.let {
            getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(it.windowToken, 0)
        }
        status(getString(R.string.l10n_connecting_server, dnsManager.displayName(dns)))
        PanelAccounts.request("register", this, dns, user, password, true, true) { access ->
            if (!active()) return@request
            if (access.allowed) enter(dns, user, password, access)
            else if (access.status == "payment_required") paymentRequired(access)
            else failed(PanelAccounts.message(this, access))
        }
    }

    /**
     * Only one sign-in may run; further taps are ignored until failed or paymentRequired clears
     * the flag.
     */
    private fun authenticate(servers: List<String>, user: String, password: String, existing: Boolean) {
        if (authenticating || !active()) return
        authenticating = true
        currentFocus?.let {
            getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(it.windowToken, 0)
        }
        // One iterator is shared across retries, so each step in the chain moves on to the next
        // server.
        authenticateAt(servers.iterator(), user, password, existing)
    }

    private fun authenticateAt(
        servers: Iterator<String>,
        user: String,
        password: String,
        existing: Boolean
    ) {
        // Needs a non-empty iterator; every caller passes at least one server.
        val dns = servers.next()
        status(getString(R.string.l10n_connecting_server, dnsManager.displayName(dns)))
        repository.login(dns, user, password) { response ->
            if (!active()) return@login
            // Only an "Active" user counts; a null response also moves on to the next server, or
            // fails after the last one.
            if (response?.userInfo?.status != "Active") {
                if (servers.hasNext()) authenticateAt(servers, user, password, existing)
                else failed(getString(R.string.elite_sign_in_failed))
                return@login
            }
            PanelAccounts.request(
                if (existing) "status" else "register", this, dns, user, password,
                selfRegistration == true
            ) { access ->
                if (!active()) return@request
                if (access.allowed) {
                    enter(dns, user, password, access)
                } else if (access.status == "payment_required") {
                    paymentRequired(access)
                } else if (servers.hasNext() && access.status in setOf(
                        "provided_account_required", "credentials_changed",
                        "unregistered", "server_not_allowed"
                    )
                ) {
                    authenticateAt(servers, user, password, existing)
                } else failed(PanelAccounts.message(this, access))
            }
        }
    }

    private fun enter(dns: String, user: String, password: String, access: PanelAccess) {
        PanelAccounts.rememberLicense(this, access)
        // The local cache is cleared when the server or user differs from the saved one; a changed
        // password alone keeps it.
        if (prefs.getString("DNS", null) != dns || prefs.getString("USER", null) != user) {
            repository.clearLocalSessionCache(this)
        }
        // A refresh time of 0 records that no playlist session was returned.
        prefs.edit().putString("DNS", dns).putString("USER", user)
            .putString("PASS", password).putString("LOGIN_MODE", "USER")
            .putString("PLAYLIST_EXPIRY", access.expiry_date)
            .putString("PLAYLIST_SESSION", access.playlist_session)
            .putLong("PLAYLIST_SESSION_REFRESHED_AT",
                if (access.playlist_session == null) 0L else System.currentTimeMillis()
            ).apply()
        dnsManager.selectServer(dns)
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    /**
     * Resets the sign-in state and rebuilds the default screen, which is the playlist screen in
     * self-registration mode, with the trial-expired message.
     */
    private fun paymentRequired(access: PanelAccess) {
        authenticating = false
        restoringAccount = false
        manual = false
        access.playlist_session?.let {
            prefs.edit().putString("PLAYLIST_SESSION", it).apply()
        }
        render(getString(R.string.player_trial_expired))
    }

    private fun failed(message: String) {
        authenticating = false
        // A failed restore is still on the progress screen, so the normal screen is built;
        // otherwise the message goes to the screen already shown.
        if (restoringAccount) {
            restoringAccount = false
            render(message)
        } else {
            status(message)
        }
    }

    private fun status(message: String) {
        // During a restore, messages replace the progress screen; otherwise they go to whichever
        // screen is shown.
        if (restoringAccount) showProgress(message) else {
            form?.status(message, authenticating)
            playlist?.status(message)
        }
    }
}
