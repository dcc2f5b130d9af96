/*
 * Tracks the current VPN account and, when a home screen resumes, asks VpnPanel for a policy that
 * may open VpnSettingsActivity with the AUTO extra. The account function is the sync point: when
 * the tag changes, it deletes the saved selection and resets the timer, failure count and attempt
 * marker. It also disconnects any running tunnel that belongs to another account. onResume
 * throttles checks through lastCheck and failures and prevents overlap with checking. It acts only
 * if host is still that same resumed, focused activity, and onPause clears host.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object VpnController {
    const val AUTO = "vpn_auto"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var accountTag: String? = null
    /**
     * The value starts at -300000 so that the first check passes the five-minute delay even when
     * elapsedRealtime is still small.
     */
    private var lastCheck = -300_000L
    private var failures = 0
    private var checking = false
    private var host: WeakReference<Activity> = WeakReference(null)
    /**
     * Stores the marker of the last auto-connect launch, so the same policy does not reopen the
     * screen twice.
     */
    private var attempted: String? = null

    internal fun account(context: Context): VpnAccount? {
        val account = VpnAccount.read(context)
        if (account?.tag != accountTag) {
            // The file is deleted only when switching away from a known account, never on the
            // first read after the process starts.
            if (accountTag != null) File(context.noBackupFilesDir, "vpn_selection").delete()
            accountTag = account?.tag
            lastCheck = -300_000L
            failures = 0
            attempted = null
        }
        val status = EmbeddedVpnService.status.value
        // A tunnel that is already stopping is left alone, and an IllegalStateException from
        // disconnect is ignored.
        if (status.state.active && status.state != TunnelState.STOPPING && status.accountTag != account?.tag) {
            try {
                EmbeddedVpnService.disconnect(context)
            } catch (_: IllegalStateException) {
            }
        }
        return account
    }

    internal fun matches(context: Context, expected: VpnAccount): Boolean {
        return account(context)?.tag == expected.tag
    }

    fun open(activity: Activity) {
        activity.startActivity(Intent(activity, VpnSettingsActivity::class.java))
    }

    fun onResume(activity: Activity) {
        val current = account(activity) ?: return
        if (activity !is HomeActivity && activity !is TvHomeActivity) return
        host = WeakReference(activity)
        val now = SystemClock.elapsedRealtime()
        // Back off after failed checks, capped at five minutes.
        val delay = if (failures == 0) 300_000L else minOf(300_000L, 30_000L shl minOf(failures, 3))
        if (checking || now - lastCheck < delay) return
        checking = true
        lastCheck = now
        scope.launch {
            try {
                val policy = VpnPanel.policy(activity.applicationContext, current)
                // The account may have changed while the policy was loading. Calling matches also
                // runs the reset in account.
                if (!matches(activity, current)) return@launch
                failures = 0
                val id = policy.assigned ?: return@launch
                // The marker has the form "tag:7:true:false", so a changed policy flag or profile
                // allows a new attempt.
                val marker = "${current.tag}:$id:${policy.autoConnect}:${policy.allowChange}"
                if (!policy.autoConnect || attempted == marker
                    || !mayAutoConnect(activity, current, id)) return@launch
                val latest = host.get()
                // During the suspend, onPause may have cleared host or another home activity may
                // have replaced it.
                if (latest == null || latest !== activity || latest.isFinishing || latest.isDestroyed
                    || (latest as? LifecycleOwner)?.lifecycle?.currentState != Lifecycle.State.RESUMED
                    || !latest.window.decorView.hasWindowFocus()
                ) return@launch
                attempted = marker
                latest.startActivity(Intent(latest, VpnSettingsActivity::class.java).putExtra(AUTO, true))
            } catch (_: Exception) {
                // Failures count only for an unchanged account and stay within 0 to 4.
                if (matches(activity, current)) failures = minOf(failures + 1, 4)
            } finally {
                // This runs on early returns too, so a later resume can check again.
                checking = false
            }
        }
    }

    internal fun mayAutoConnect(context: Context, account: VpnAccount, id: Int): Boolean {
        val status = EmbeddedVpnService.status.value
        if (status.state.active) {
            // With a tunnel active, auto-connect proceeds only to move a connected tunnel of this
            // account to a different profile.
            return status.accountTag == account.tag && status.state == TunnelState.CONNECTED && status.profileId != id
        }
        return !hasVpn(context)
    }

    internal fun hasVpn(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Every network is scanned, not just the default one, and a network with null capabilities
        // counts as not being a VPN.
        return connectivity.allNetworks.any { network ->
            connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    fun onPause(activity: Activity) {
        // Pausing an activity other than the host leaves a newer host in place.
        if (host.get() === activity) host.clear()
    }
}
