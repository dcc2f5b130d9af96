/*
 * Wraps one native tunnel run for a VpnService. run hands the config, username and password bytes
 * to runNative, which blocks. While it runs, native code calls handle with operation codes to fill
 * a VpnService.Builder, establish the TUN, protect sockets and report states. A native stop handle
 * is created at construction and used by stop from other threads. After run it is released and
 * zeroed under the object's lock, so one instance serves a single run.
 */
package com.belbenix.lpvision

import android.net.InetAddresses
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build

class EmbeddedVpnSession(
  private val service: VpnService,
  private val accountTag: String,
) {
  /**
   * Created by OPERATION_BUILDER; later operations need it, and a null builder throws, which
   * handle turns into -1.
   */
  private var builder: VpnService.Builder? = null
  /**
   * Construction fails with IllegalStateException if the native side returns 0.
   */
  private var stopHandle = createStop().also { check(it != 0L) }
  var onState: (TunnelState) -> Unit = {}

  // Callback for the native tunnel: returns 0 on success, -1 on failure,
  // or the TUN descriptor when establishing.
  @Suppress("unused")
  fun handle(operation: Int, value: String?, argument: Int): Int =
    try {
        when (operation) {
          OPERATION_BUILDER -> {
            builder = service.Builder().setSession(service.getString(R.string.app_name))
            0
          }

          OPERATION_ADDRESS -> { checkNotNull(builder).addAddress(checkNotNull(value), argument); 0 }

          OPERATION_ROUTE -> { checkNotNull(builder).addRoute(checkNotNull(value), argument); 0 }

          OPERATION_EXCLUDE_ROUTE -> {
            // excludeRoute exists only from API 33, so older devices report failure.
            if (Build.VERSION.SDK_INT < 33) return -1
            checkNotNull(builder).excludeRoute(
              IpPrefix(InetAddresses.parseNumericAddress(checkNotNull(value)), argument)
            )
            0
          }

          OPERATION_DNS -> { checkNotNull(builder).addDnsServer(checkNotNull(value)); 0 }

          OPERATION_SEARCH_DOMAIN -> { checkNotNull(builder).addSearchDomain(checkNotNull(value)); 0 }

          OPERATION_MTU -> { checkNotNull(builder).setMtu(argument); 0 }

          OPERATION_ESTABLISH -> {
            // Only establish the tunnel while the stored account still matches this session.
            check(VpnAccount.read(service)?.tag == accountTag)
            // detachFd gives the descriptor to native code; a null establish result yields -1.
            checkNotNull(builder).establish()?.detachFd() ?: -1
          }

          OPERATION_PROTECT -> if (service.protect(argument)) 0 else -1

          // argument is a TunnelState ordinal; an out-of-range value throws and returns -1.
          OPERATION_STATE -> { onState(TunnelState.entries[argument]); 0 }

          else -> -1
        }
      } catch (_: Exception) {
        -1
      }

  fun run(config: EmbeddedVpnConfig): TunnelState {
    val password = config.password.toByteArray()
    return try {
      // The native result is a TunnelState ordinal; an out-of-range value throws and maps to
      // FAILED.
      TunnelState.entries[
        runNative(stopHandle, config.text.toByteArray(), config.username.toByteArray(), password),
      ]
    } catch (_: Exception) {
      TunnelState.FAILED
    } finally {
      password.fill(0)
      // Holds the same lock as stop, so stop never passes an already released handle.
      synchronized(this) {
        releaseStop(stopHandle)
        stopHandle = 0
      }
    }
  }

  @Synchronized fun stop() {
    // After run has released the handle this does nothing.
    if (stopHandle != 0L) stopNative(stopHandle)
  }

  private external fun createStop(): Long

  private external fun releaseStop(handle: Long)

  private external fun runNative(
    handle: Long,
    config: ByteArray,
    username: ByteArray,
    password: ByteArray,
  ): Int

  private external fun stopNative(handle: Long)

  companion object {
    private const val OPERATION_BUILDER = 0
    private const val OPERATION_ADDRESS = 1
    private const val OPERATION_ROUTE = 2
    private const val OPERATION_EXCLUDE_ROUTE = 3
    private const val OPERATION_DNS = 4
    private const val OPERATION_SEARCH_DOMAIN = 5
    private const val OPERATION_MTU = 6
    private const val OPERATION_ESTABLISH = 7
    private const val OPERATION_PROTECT = 8
    private const val OPERATION_STATE = 9

    init {
      // Runs once, when the class is first used.
      System.loadLibrary("smarters_vpn")
    }
  }
}
