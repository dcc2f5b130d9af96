/*
 * Runs the VPN tunnel as a foreground service, one session at a time. connect stores a Request in
 * the static pending slot and sends START. onStartCommand takes that request, promotes the service
 * and checks VPN permission and the account tag. It then starts a session, or stops the running
 * one and queues the request in next. Each session blocks on its own worker thread, and its exit
 * is posted back to the main thread. That post clears session and then either starts the queued
 * request or publishes the result and stops the service. Every state change goes through the
 * shared mutableStatus flow.
 */
package com.belbenix.lpvision

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Foreground VpnService that runs one native tunnel session at a time and publishes its state.
// A new request stops the running session first; the next one starts once the old worker exits.
class EmbeddedVpnService : VpnService() {
  /**
   * Worker-thread and native callbacks post here, so session, next and status change only on the
   * main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Session whose worker thread is running, or null when idle; cleared by the worker's exit post,
   * a failed start or onDestroy.
   */
  private var session: EmbeddedVpnSession? = null
  /**
   * Request waiting for the current worker to exit; STOP, revoke, destroy and a failed start clear
   * it, so the exiting worker then shuts the service down.
   */
  private var next: Request? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      START -> {
        // Taking and clearing pending means each connect request is used by at most one START.
        val request = pending
        pending = null
        if (request == null) {
          if (session == null) {
            stopSelf()
          }
          return START_NOT_STICKY
        }
        try {
          // A foreground start must reach startForeground even when the checks below fail.
          promote()
          // Throws IllegalStateException when prepare still needs user consent or the stored
          // account tag no longer matches; both land in the catch below.
          check(prepare(this) == null && VpnAccount.read(this)?.tag == request.accountTag)
          next = request
          val current = session
          // With a session running it is only told to stop; its exit post sees next and calls
          // startNext.
          if (current != null) current.stop() else startNext()
        } catch (error: Exception) {
          next = null
          // With next cleared, a running session's exit post publishes its own result and stops
          // the service.
          mutableStatus.value = request.status(TunnelState.FAILED)
          val current = session
          if (current != null) current.stop() else stopForegroundService()
        }
      }

      STOP -> {
        next = null
        pending = null
        val current = session
        if (current == null) {
          // Nothing running, so status goes back to the default TunnelStatus.
          mutableStatus.value = TunnelStatus()
          stopForegroundService()
        } else {
          // STOPPING lasts until the worker exits, because the onState filter drops native updates
          // while it is set.
          mutableStatus.value = mutableStatus.value.copy(state = TunnelState.STOPPING)
          current.stop()
        }
      }

      else -> if (session == null) {
        // Any other action, including a null intent, only ends an idle service.
        stopSelf()
      }
    }
    return START_NOT_STICKY
  }

  private fun startNext() {
    val request = next ?: return
    next = null
    try {
      val current = EmbeddedVpnSession(this, request.accountTag)
      session = current
      mutableStatus.value = request.status(TunnelState.STARTING)
      // State callbacks arrive on the native worker thread; apply them on the main thread.
      current.onState = { state ->
        main.post {
          // A native state is applied only while this session is current, no newer request is
          // queued and no stop is in progress.
          if (session === current && next == null && mutableStatus.value.state != TunnelState.STOPPING) {
            mutableStatus.value = request.status(state)
          }
        }
      }
      Thread({
          val result = current.run(request.config)
          main.post {
            // The session was already replaced or cleared, for example by onDestroy, so this exit
            // changes nothing.
            if (session !== current) return@post
            session = null
            if (next != null) {
              // The queued request starts only after the old worker's run has returned.
              startNext()
            } else {
              mutableStatus.value = request.status(result)
              stopForegroundService()
            }
          }
        }, "smarters-openvpn")
        .start()
    } catch (error: LinkageError) {
      // Also covers a native library that fails to load.
      mutableStatus.value = request.status(TunnelState.FAILED)
      stopForegroundService()
    } catch (error: Exception) {
      // session may already be set if creating or starting the thread failed.
      session?.stop()
      session = null
      mutableStatus.value = request.status(TunnelState.FAILED)
      stopForegroundService()
    }
  }

  /**
   * Shows an ongoing low-importance notification. Tapping it opens VpnSettingsActivity, and its
   * action sends STOP to this service.
   */
  private fun promote() {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, getString(R.string.vpn_title), NotificationManager.IMPORTANCE_LOW),
    )
    val open =
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, VpnSettingsActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
      )
    val stop =
      PendingIntent.getService(
        this,
        1,
        Intent(this, EmbeddedVpnService::class.java).setAction(STOP),
        PendingIntent.FLAG_IMMUTABLE,
      )
    val notification =
      Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.vpn_title))
        .setContentIntent(open)
        .addAction(Notification.Action.Builder(null, getString(R.string.vpn_disconnect), stop).build())
        .setOngoing(true)
        .build()
    // On API 34 and later the service declares the system-exempted foreground type.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
    } else {
      startForeground(ID, notification)
    }
  }

  private fun stopForegroundService() {
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onRevoke() {
    // Signal the native loop to stop; the worker thread then releases the native resources.
    main.post {
      next = null
      pending = null
      val current = session
      if (current != null) current.stop() else stopForegroundService()
    }
  }

  /**
   * next is cleared first so no queued request starts. Any worker exit post still arriving finds
   * session null and returns. Status is reset only if no START handoff is pending.
   */
  override fun onDestroy() {
    next = null
    session?.stop()
    session = null
    if (mutableStatus.value.state.active && pending == null) {
      mutableStatus.value = TunnelStatus()
    }
    super.onDestroy()
  }

  /**
   * Account tag, profile id and config for one connect call; status labels a state with the
   * account and profile.
   */
  private class Request(
    val accountTag: String,
    val profileId: Int,
    val config: EmbeddedVpnConfig,
  ) {
    fun status(state: TunnelState) = TunnelStatus(accountTag, profileId, state)
  }

  companion object {
    // The request is handed over in memory, so the config and credentials never go into an Intent extra.
    private var pending: Request? = null
    private const val START = "smarters.vpn.START"
    private const val STOP = "smarters.vpn.STOP"
    private const val CHANNEL = "smarters_vpn"
    private const val ID = 4783
    /**
     * Process-wide and shared by every service instance and by callers of connect.
     */
    private val mutableStatus = MutableStateFlow(TunnelStatus())
    internal val status: StateFlow<TunnelStatus> = mutableStatus.asStateFlow()

    internal fun connect(
      context: Context,
      account: VpnAccount,
      id: Int,
      config: EmbeddedVpnConfig,
    ) {
      val request = Request(account.tag, id, config)
      // Throws if an earlier request has not yet been taken by onStartCommand.
      check(pending == null)
      pending = request
      try {
        val intent = Intent(context, EmbeddedVpnService::class.java).setAction(START)
        ContextCompat.startForegroundService(context, intent)
        // STARTING is published only after startForegroundService returns; on failure the handoff
        // is cleared and the error rethrown.
        mutableStatus.value = request.status(TunnelState.STARTING)
      } catch (error: Exception) {
        pending = null
        throw error
      }
    }

    internal fun disconnect(context: Context) {
      // STOP stops a running session or, if idle, resets status and ends the service.
      context.startService(Intent(context, EmbeddedVpnService::class.java).setAction(STOP))
    }

  }
}
