/*
 * Builds a screen that lets the user pick a VPN profile for the signed-in account, then connect or
 * disconnect the embedded tunnel. The account and its policy are loaded first. Connecting may
 * first show the system VPN permission prompt, then fetches the policy again and the profile
 * config before calling EmbeddedVpnService.connect. The running tunnel's status flow drives the
 * status line, and controls() recomputes every button from shared flags: busy, waiting, automatic
 * and pendingConnect. Every step re-checks the account with validAccount(), which wipes all state
 * when the account no longer matches.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class VpnSettingsActivity : LocalizedActivity() {
    private lateinit var status: TextView
    private lateinit var selectedLabel: TextView
    private lateinit var fingerprint: TextView
    private lateinit var profiles: LinearLayout
    private lateinit var connect: Button
    private lateinit var disconnect: Button
    private lateinit var refresh: Button
    /**
     * Stays null when no account is present, and is cleared by validAccount() once the stored
     * account stops matching; most actions then become no-ops.
     */
    private var account: VpnAccount? = null
    private var policy: VpnPolicy? = null
    /**
     * A string resource that, when set, takes the place of the connection status in
     * renderStatus().
     */
    private var policyError: Int? = null
    private var selected: Int? = null
    /**
     * True while a policy fetch or connect attempt runs; it stops loadPolicy and beginConnect from
     * overlapping.
     */
    private var busy = false
    /**
     * True while the system VPN permission prompt is open; it blocks connecting and holds back
     * status updates.
     */
    private var waiting = false
    private var automatic = false
    /**
     * Records that a manual or granted connect should go ahead once a policy is present, so
     * loadPolicy can resume it.
     */
    private var pendingConnect = false
    private var connectionStatus = R.string.vpn_disconnected
    private var statusJob: Job? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by scheduleApprovalCheck to poll the policy again while approval is pending.
     */
    private val approvalCheck = Runnable { loadPolicy() }
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        waiting = false
        // prepare() is called again so a connect only starts once the system reports that
        // permission is really granted, not just that the result code was OK.
        if (validAccount() && result.resultCode == Activity.RESULT_OK &&
            VpnService.prepare(this) == null
        ) {
            pendingConnect = true
            beginConnect()
        } else {
            pendingConnect = false
            automatic = false
            showStatus(R.string.vpn_denied)
        }
        // Re-enables the buttons, which were disabled while waiting was true.
        controls()
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        account = VpnController.account(this)
        val retained = ViewModelProvider(this)[VpnRotationState::class.java]
        // Saved flags are restored only when a retained ViewModel still holds this account's tag.
        // After process death the ViewModel is new and its tag is null, so a saved bundle is
        // ignored and the screen starts fresh.
        val restore = state != null && retained.accountTag != null && retained.accountTag == account?.tag
        retained.accountTag = account?.tag
        automatic = if (restore) state!!.getBoolean("automatic")
        else state == null && intent.getBooleanExtra(VpnController.AUTO, false)
        pendingConnect = restore && state!!.getBoolean("pendingConnect")
        // A saved -1 means no selection; the takeIf turns any value not above 0 back into null.
        selected = if (restore) state!!.getInt("selected", -1).takeIf { it > 0 } else null
        waiting = restore && state!!.getBoolean("waiting")
        val palette = ThemeManager.palette(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(20))
        }
        val heading = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(this@VpnSettingsActivity).apply {
                setImageResource(R.drawable.lp_shield_check)
                imageTintList = ColorStateList.valueOf(palette.accent)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(12) })
            addView(label(palette, getString(R.string.vpn_title), 22f).apply {
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        content.addView(heading)
        content.addView(label(palette, getString(R.string.vpn_settings_detail), 13f).apply {
            setTextColor(palette.secondary)
        })
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = ThemeManager.shape(palette.surface, dp(8), palette.border)
            // The tag lets the status view be found by tag.
            status = label(palette, getString(R.string.vpn_unknown), 16f).also { it.tag = "vpn_status"; addView(it) }
            selectedLabel = label(palette, "", 13f).apply {
                setTextColor(palette.secondary)
                addView(this)
            }
            fingerprint = label(palette, "", 12f).apply {
                setTextColor(palette.secondary)
                addView(this)
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
            bottomMargin = dp(12)
        })
        profiles = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        content.addView(profiles)
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        content.addView(actions, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply {
            topMargin = dp(12)
            bottomMargin = dp(8)
        })
        connect = button(palette, R.string.vpn_connect, true) {
            automatic = false
            pendingConnect = true
            beginConnect()
        }
        disconnect = button(palette, R.string.vpn_disconnect) { disconnectVpn() }
        actions.addView(connect, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            marginEnd = dp(8)
        })
        actions.addView(disconnect, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        refresh = button(palette, R.string.vpn_refresh) { loadPolicy() }
        content.addView(refresh, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)).apply {
            bottomMargin = dp(8)
        })
        heading.addView(button(palette, R.string.vpn_back) { finish() }, LinearLayout.LayoutParams(dp(84), dp(40)).apply {
            marginStart = dp(12)
        })
        val centered = FrameLayout(this).apply {
            setBackgroundColor(palette.background)
            // The column is capped at 600dp but shrinks to the screen width on narrow displays.
            addView(content, FrameLayout.LayoutParams(
                minOf(dp(600), resources.displayMetrics.widthPixels),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            ))
        }
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(palette.background)
            addView(centered)
        })
        controls()
        // Initial focus goes to refresh so remote or keyboard navigation has a starting point.
        refresh.requestFocus()
    }

    private fun label(palette: ThemeManager.Palette, text: String, size: Float) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(palette.foreground)
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun button(
        palette: ThemeManager.Palette,
        labelRes: Int,
        primary: Boolean = false,
        click: () -> Unit
    ) = Button(this).apply {
        setText(labelRes)
        textSize = 14f
        isAllCaps = false
        isFocusable = true
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
        id = View.generateViewId()
        setPadding(dp(16), dp(6), dp(16), dp(6))
        // Clearing the tint keeps the theme's tint from covering the state drawable below.
        backgroundTintList = null
        // StateListDrawable uses the first state that matches, in the order added. A disabled
        // button that is also focused therefore keeps the disabled look, and a focused button that
        // is also pressed shows the focus outline.
        background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled),
                ThemeManager.shape(palette.surface, dp(6), palette.border))
            addState(intArrayOf(android.R.attr.state_focused),
                ThemeManager.shape(palette.accent, dp(6)).apply {
                    setStroke(dp(3), palette.foreground)
                })
            addState(intArrayOf(android.R.attr.state_pressed),
                ThemeManager.shape(palette.accent, dp(6)))
            addState(intArrayOf(), ThemeManager.shape(
                if (primary) palette.accent else palette.surface,
                dp(6), palette.border
            ))
        }
        // The colour list is matched in the same order as the background states, so the text
        // colour always fits the background drawn.
        setTextColor(ColorStateList(arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        ), intArrayOf(
            palette.secondary,
            palette.onAccent,
            palette.onAccent,
            if (primary) palette.onAccent else palette.foreground
        )))
        setOnClickListener { click() }
    }

    override fun onStart() {
        super.onStart()
        // Each start reloads the policy, so changes made while the screen was hidden are picked
        // up.
        loadPolicy()
        statusJob = lifecycleScope.launch {
            EmbeddedVpnService.status.collect { value ->
                if (!validAccount()) return@collect
                // Status updates are held back while the VPN permission prompt is open.
                if (waiting) return@collect
                // A tunnel owned by another account shows vpn_other when VpnController reports a
                // VPN for it, and disconnected otherwise. States not listed fall through to
                // disconnecting.
                val label = when {
                    value.accountTag != account?.tag &&
                        VpnController.hasVpn(this@VpnSettingsActivity) -> R.string.vpn_other
                    value.accountTag != account?.tag -> R.string.vpn_disconnected
                    value.state == TunnelState.STARTING || value.state == TunnelState.RECONNECTING ->
                        R.string.vpn_connecting
                    value.state == TunnelState.CONNECTED -> R.string.vpn_connected
                    value.state == TunnelState.AUTH_FAILED -> R.string.vpn_auth_failed
                    value.state == TunnelState.FAILED -> R.string.vpn_error
                    value.state == TunnelState.DISCONNECTED -> R.string.vpn_disconnected
                    else -> R.string.vpn_disconnecting
                }
                showStatus(label)
                controls()
            }
        }
    }

    override fun onStop() {
        // Stopping cancels both the approval poll and the status collection, so nothing updates
        // views while the activity is not started.
        handler.removeCallbacks(approvalCheck)
        statusJob?.cancel()
        statusJob = null
        super.onStop()
    }

    override fun onSaveInstanceState(out: Bundle) {
        out.putBoolean("waiting", waiting)
        out.putInt("selected", selected ?: -1)
        out.putBoolean("automatic", automatic)
        out.putBoolean("pendingConnect", pendingConnect)
        super.onSaveInstanceState(out)
    }

    private fun validAccount(): Boolean {
        // This is also the reset path: on a mismatch it clears the account, policy, selection and
        // pending flags, empties the profile list and asks the user to log in. Callers use it as a
        // guard after every suspension.
        if (account != null && VpnController.matches(this, account!!)) return true
        account = null
        policy = null
        policyError = null
        selected = null
        pendingConnect = false
        automatic = false
        profiles.removeAllViews()
        selectedLabel.text = ""
        fingerprint.text = ""
        showStatus(R.string.vpn_login)
        controls()
        return false
    }

    private fun loadPolicy() {
        if (busy || !validAccount()) return
        val current = account ?: return
        // Any queued poll is dropped because this fetch reschedules one in its finally block.
        handler.removeCallbacks(approvalCheck)
        busy = true
        controls()
        lifecycleScope.launch {
            try {
                val loaded = VpnPanel.policy(applicationContext, current)
                // The account may have changed while the fetch was suspended, so the result is
                // applied only if it still matches.
                if (!validAccount()) return@launch
                policy = loaded
                policyError = if (loaded.profiles.isEmpty()) R.string.vpn_no_profiles else null
                val preserved = selected
                // An in-memory choice wins over the stored one, and the loaded policy's selected()
                // settles the final id.
                selected = loaded.selected(preserved ?: VpnPanel.selection(this@VpnSettingsActivity, current))
                fingerprint.text = ""
                renderProfiles()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that closing the screen is not shown as a VPN error.
                throw error
            } catch (e: Exception) {
                if (validAccount()) showPolicyError((e as? VpnPanelError)?.label ?: R.string.vpn_error)
            } finally {
                busy = false
                controls()
                scheduleApprovalCheck()
            }
            // This runs only after a normal finish or an early return, since a rethrown
            // cancellation leaves before it. It resumes a connect that was waiting for a policy,
            // such as an auto-connect launch or a grant that came back during a fetch.
            if (automatic || pendingConnect) {
                if (policy != null) beginConnect()
            }
        }
    }

    private fun scheduleApprovalCheck() {
        handler.removeCallbacks(approvalCheck)
        // The poll is armed only while approval is pending and the activity is started. Each
        // reload re-arms it, so a pending state is checked again every 10 seconds until it changes
        // or the screen stops.
        if (policyError == R.string.vpn_pending && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            handler.postDelayed(approvalCheck, 10_000L)
        }
    }

    private suspend fun showPolicyError(labelRes: Int) {
        // Clearing the policy removes the profile list and disables connect until a later load
        // succeeds.
        policy = null
        policyError = labelRes
        fingerprint.text = ""
        renderProfiles()
        controls()
        if (labelRes == R.string.vpn_pending) {
            try {
                // A failed fingerprint fetch is ignored and leaves the fingerprint line empty and
                // hidden.
                val stamp = VpnPanel.fingerprint(applicationContext)
                if (validAccount()) fingerprint.text = getString(R.string.vpn_fingerprint, stamp)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    private fun renderProfiles() {
        profiles.removeAllViews()
        selectedLabel.text = ""
        val current = policy ?: return
        if (!current.allowChange) {
            profiles.addView(TextView(this).apply {
                setText(R.string.vpn_managed)
                setTextColor(ThemeManager.palette(context).foreground)
            })
        }
        current.profiles.forEach { choice ->
            profiles.addView(RadioButton(this).apply {
                text = choice.name
                textSize = 14f
                isChecked = selected == choice.id
                // The enabled flag here skips waiting; controls() later sets it again and adds
                // that check.
                isEnabled = current.allowChange && !busy
                isFocusable = true
                minHeight = dp(48)
                foreground = RemoteFocus.outline(context)
                setTextColor(ThemeManager.palette(context).foreground)
                setOnClickListener {
                    if (validAccount() && policy?.allowChange == true) {
                        selected = choice.id
                        try {
                            // The choice is kept in memory even if saving it fails; only the
                            // status line reports the failure.
                            VpnPanel.select(this@VpnSettingsActivity, account!!, choice.id)
                        } catch (_: Exception) {
                            showStatus(R.string.vpn_error)
                        }
                        renderProfiles()
                        controls()
                        // Rebuilding the list discards the focused radio button, so focus is
                        // restored through the tag set to the profile id.
                        profiles.findViewWithTag<View>(choice.id)?.requestFocus()
                    }
                }
                tag = choice.id
            })
        }
        selectedLabel.text = current.profiles.find { it.id == selected }
            ?.let { getString(R.string.vpn_selected, it.name) }.orEmpty()
    }

    private fun beginConnect() {
        if (!validAccount() || busy || waiting || policy == null) return
        val current = account ?: return
        val auto = automatic
        // Auto-connect aims at the policy's assigned profile, and a manual connect aims at the
        // user's selection. With neither, nothing happens.
        val wanted = (if (auto) policy?.assigned else selected) ?: return
        if (auto && !(policy?.autoConnect == true &&
            VpnController.mayAutoConnect(this, current, wanted))
        ) {
            automatic = false
            pendingConnect = false
            return
        }
        try {
            // prepare() returns an intent when the user still has to grant VPN permission. The
            // prompt is shown and its result callback calls this method again.
            val permission = VpnService.prepare(this)
            if (permission != null) {
                waiting = true
                controls()
                showStatus(R.string.vpn_permission)
                vpnPermission.launch(permission)
                return
            }
        } catch (_: Exception) {
            waiting = false
            pendingConnect = false
            automatic = false
            showStatus(R.string.vpn_error)
            controls()
            return
        }
        // The flags are cleared before the async work starts so that a later loadPolicy cannot
        // start a second attempt.
        automatic = false
        pendingConnect = false
        busy = true
        controls()
        lifecycleScope.launch {
            try {
                // The policy is fetched again so the connect uses current permissions, not the
                // copy shown on screen.
                val loaded = VpnPanel.policy(applicationContext, current)
                if (!validAccount()) return@launch
                policy = loaded
                policyError = if (loaded.profiles.isEmpty()) R.string.vpn_no_profiles else null
                selected = loaded.selected(selected)
                if (auto && !loaded.autoConnect) return@launch
                // A manual pick is honoured only when the policy allows changes and still lists
                // that profile. Otherwise the assigned profile is used; for example, a removed
                // pick leaves id null.
                val id = if (!auto && loaded.allowChange) {
                    wanted.takeIf { requested -> loaded.profiles.any { it.id == requested } }
                } else {
                    loaded.assigned
                }
                // A null id throws IllegalArgumentException, which the generic handler below shows
                // as vpn_error.
                require(id != null)
                val config = VpnPanel.config(applicationContext, current, id)
                // The config fetch may finish after the user left or switched account, so
                // connecting then is skipped.
                if (!validAccount() || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launch
                // Auto-connect is checked again against the final id, which may differ from the
                // one checked before the fetch.
                if (auto && !VpnController.mayAutoConnect(this@VpnSettingsActivity, current, id)) return@launch
                selected = id
                EmbeddedVpnService.connect(this@VpnSettingsActivity, current, id, config)
            } catch (error: CancellationException) {
                throw error
            } catch (e: Exception) {
                if (validAccount()) {
                    val label = (e as? VpnPanelError)?.label ?: R.string.vpn_error
                    // Pending and unapproved answers become policy errors, which replace the
                    // status line and, for pending, start the approval poll and fingerprint
                    // display.
                    if (label == R.string.vpn_pending || label == R.string.vpn_unapproved) showPolicyError(label)
                    else showStatus(label)
                }
            } finally {
                busy = false
                if (validAccount()) renderProfiles()
                controls()
                scheduleApprovalCheck()
            }
        }
    }

    private fun disconnectVpn() {
        val current = EmbeddedVpnService.status.value
        // Disconnect acts only on an active tunnel that belongs to this account, so another
        // account's VPN is never stopped here.
        if (!validAccount() || !current.state.active || current.accountTag != account?.tag) return
        try {
            EmbeddedVpnService.disconnect(this)
        } catch (_: Exception) {
            showStatus(R.string.vpn_error)
        }
    }

    private fun showStatus(text: Int) {
        connectionStatus = text
        renderStatus()
    }

    /** A policy error, when present, is shown in place of the connection state. */
    private fun renderStatus() {
        status.setText(policyError ?: connectionStatus)
        // Empty detail lines are hidden so they take no space.
        selectedLabel.visibility = if (selectedLabel.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        fingerprint.visibility = if (fingerprint.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun controls() {
        val current = EmbeddedVpnService.status.value
        val currentAccount = current.accountTag != null && current.accountTag == account?.tag
        // Connect also works as a profile switch. For example, if connected on profile 3 with
        // profile 5 selected, connect is enabled; with 3 selected it is not.
        val profileAvailable = current.state == TunnelState.CONNECTED && current.profileId != selected
        val startAvailable = !current.state.active || (currentAccount && profileAvailable)
        connect.isEnabled = account != null && policy != null && selected != null && !busy && !waiting && startAvailable
        // Disconnect is disabled during STOPPING so a second stop cannot be sent.
        disconnect.isEnabled = currentAccount && current.state.active && current.state != TunnelState.STOPPING
        refresh.isEnabled = !busy && account != null && !waiting
        // Disabled buttons are dimmed to 55% opacity.
        listOf(connect, disconnect, refresh).forEach { it.alpha = if (it.isEnabled) 1f else 0.55f }
        renderStatus()
        repeat(profiles.childCount) { index ->
            (profiles.getChildAt(index) as? RadioButton)?.isEnabled =
                policy?.allowChange == true && !busy && !waiting
        }
    }

    /**
     * The result is truncated; for example, 20dp at density 2.75 gives 55px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
