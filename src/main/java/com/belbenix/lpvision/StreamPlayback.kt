/*
 * Wraps an ExoPlayer bound to a PlayerView and loads media through the app's streaming OkHttp
 * client, with the player's own load retries turned off. start resets the state for one stream and
 * prepares it. The player listener then picks what happens on each error: a one-time switch from
 * .ts to .m3u8 for live streams, up to two delayed reconnects for transient failures, or fail.
 * fail stops playback and lays an error panel with Retry and Back buttons over the view. A
 * 30-second buffering watchdog also ends in fail. After release, nothing further is prepared.
 */
package com.belbenix.lpvision

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.plusAssign
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import java.net.HttpURLConnection

class StreamPlayback(
    private val activity: AppCompatActivity,
    private val view: PlayerView,
    private val loading: ((Boolean) -> Unit)? = null,
) {
    /**
     * A minimum retry count of 0 and a TIME_UNSET retry delay make every load error fatal inside
     * ExoPlayer, so it reaches onPlayerError at once and all retrying is done by the listener
     * below.
     */
    val player = ExoPlayer.Builder(activity).setMediaSourceFactory(
        DefaultMediaSourceFactory(activity)
            .setDataSourceFactory(OkHttpDataSource.Factory(LpVisionApp.getInstance().networkManager.streamingOkHttpClient))
            .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy(0) {
                override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo) = C.TIME_UNSET
            }),
    ).build()
    /**
     * Called by the error panel's Back button; when null, Back finishes the activity instead.
     */
    var onClose: (() -> Unit)? = null
    /**
     * Main-thread handler that holds both the watchdog and delayed reconnects, so
     * removeCallbacksAndMessages(null) in start, fail and release cancels both at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Current stream URL; the live fallback may rewrite it to .m3u8, and Retry reuses the
     * rewritten value.
     */
    private var uri = ""
    private var shouldPlay = true
    /**
     * Position to resume from on reconnect or Retry; ignored for live streams.
     */
    private var retryPosition = 0L
    /**
     * Transient retries made since the last start, capped at 2 by the listener.
     */
    private var attempts = 0
    private var live = false
    /**
     * Ensures the .ts to .m3u8 swap happens at most once per start.
     */
    private var hlsTried = false
    private var errorPanel: View? = null
    /**
     * Once set, prepare, fail and pending reconnects do nothing, so no work touches the released
     * player.
     */
    private var released = false
    /**
     * Posted only on entering BUFFERING, so it fires only if buffering lasts 30 s with no further
     * state change.
     */
    private val watchdog = Runnable { fail(tr(R.string.l10n_stream_timeout)) }

    init {
        // The caller shows its own loading indicator when a callback is given
        val buffering =
            if (loading != null) PlayerView.SHOW_BUFFERING_NEVER else PlayerView.SHOW_BUFFERING_WHEN_PLAYING
        view.setTag(R.id.preview_buffering_mode, buffering)
        view.setShowBuffering(buffering)
        view.player = player
        player.addListener(
            object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Every state change cancels the pending watchdog; e.g. BUFFERING then READY
                    // after 5 s never fires it, and re-entering BUFFERING starts a fresh 30 s.
                    handler.removeCallbacks(watchdog)
                    loading?.invoke(state == Player.STATE_BUFFERING)
                    if (state == Player.STATE_BUFFERING) handler.postDelayed(watchdog, 30_000)
                    // Reaching READY removes any panel left from an earlier failure.
                    if (state == Player.STATE_READY) clearError()
                }

                override fun onPlayerError(error: PlaybackException) {
                    handler.removeCallbacks(watchdog)
                    // Walks the cause chain for an HTTP status error; null when the failure
                    // carried no HTTP response code.
                    val status =
                        generateSequence<Throwable>(error) { current -> current.cause }
                            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                            .firstOrNull()
                            ?.responseCode
                    // A live stream gets one retry with its container extension swapped
                    if (
                        live &&
                        !hlsTried &&
                        uri.substringBefore('?').endsWith(".ts")
                    ) {
                        // 404 or a 3xxx parsing error code suggests the .ts URL serves no usable
                        // content, unlike network errors, which fall through to the normal retry
                        // path.
                        val contentStatus =
                            status == HttpURLConnection.HTTP_NOT_FOUND ||
                            error.errorCode in 3000 until 4000
                        if (contentStatus) {
                            hlsTried = true
                            val path = uri.substringBefore('?').removeSuffix(".ts")
                            val query = uri.substringAfter('?', "")
                            // E.g. /live/7.ts?t=1 becomes /live/7.m3u8?t=1; with no query, no '?'
                            // is appended.
                            uri = path + ".m3u8" + query.takeIf(String::isNotBlank)?.let { "?$it" }.orEmpty()
                            // attempts is not incremented, so both transient retries stay
                            // available for the .m3u8 URL.
                            reconnect(500)
                            return
                        }
                    }
                    // Only rate limiting, 500/502/503/504 and connection failures or timeouts
                    // count as transient, and only while fewer than two retries were made.
                    val retry =
                        (status in listOf(429, 500, 502, 503, 504) ||
                            error.errorCode in listOf(
                                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                            )) && attempts < 2
                    if (retry) {
                        // Backoff grows linearly: the first retry waits 1000 ms and the second
                        // 2000 ms, and a third such error falls through to fail.
                        reconnect(++attempts * 1_000L)
                        return
                    }
                    // 401/403 shows the code as rejected and 404 as missing; errors with no HTTP
                    // status are split by code range (4xxx decoding, 3xxx parsing, else the code
                    // name); other statuses show the HTTP code.
                    fail(
                        when (status) {
                            HttpURLConnection.HTTP_UNAUTHORIZED,
                            HttpURLConnection.HTTP_FORBIDDEN -> tr(R.string.l10n_stream_rejected, status ?: 0)
                            HttpURLConnection.HTTP_NOT_FOUND -> tr(R.string.l10n_stream_missing)
                            null ->
                                when (error.errorCode) {
                                    in 4000 until 5000 -> tr(R.string.l10n_stream_decode)
                                    in 3000 until 4000 -> tr(R.string.l10n_stream_invalid)
                                    else -> tr(R.string.l10n_stream_failed, error.errorCodeName)
                                }
                            else -> tr(R.string.l10n_stream_http, status ?: 0)
                        },
                    )
                }
            },
        )
    }

    fun start(
        url: String,
        position: Long = 0,
        play: Boolean = true,
        isLive: Boolean = false,
    ) {
        // Cancels the previous stream's watchdog and pending reconnects before its state is
        // overwritten.
        handler.removeCallbacksAndMessages(null)
        clearError()
        uri = url
        attempts = 0
        live = isLive
        hlsTried = false
        shouldPlay = play
        // Negative positions are clamped, e.g. -500 becomes 0.
        retryPosition = position.coerceAtLeast(0)
        // An empty or non-http(s) URL goes straight to the error panel without preparing the
        // player.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            fail(tr(R.string.l10n_stream_no_url))
            return
        }
        prepare()
    }

    private fun prepare() {
        if (released) return
        // Live streams always start at 0 rather than a saved offset.
        player.setMediaItem(MediaItem.fromUri(uri), if (live) 0L else retryPosition)
        player.prepare()
        player.playWhenReady = shouldPlay
    }

    private fun reconnect(delay: Long) {
        // Saves the position before the delay so the re-prepare resumes where playback failed.
        retryPosition = player.currentPosition
        loading?.invoke(true)
        // released is checked again because the callback may run after release was requested.
        handler.postDelayed({ if (!released) prepare() }, delay)
    }

    private fun clearError() {
        errorPanel?.let(view::removeView)
        errorPanel = null
    }

    private fun fail(message: String) {
        if (released) return
        // Cancels the watchdog and reconnects so nothing re-prepares behind the error panel.
        handler.removeCallbacksAndMessages(null)
        // Saved for the Retry button, which passes it back to start.
        retryPosition = player.currentPosition
        player.stop()
        loading?.invoke(false)
        clearError()
        val ui = ScreenUi(activity)
        // Hides the controller so it does not sit over the panel.
        view.hideController()
        val panel =
            ui.column().apply {
                tag = "playback_error"
                gravity = Gravity.CENTER
                setPadding(ui.dp(24), ui.dp(12), ui.dp(24), ui.dp(12))
                background = ThemeManager.shape(ThemeManager.panelColor, ui.dp(12), ui.palette.border)
            }
        panel += ui.text(tr(R.string.l10n_playback_unavailable), 17f, true).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        panel += ui.text(message, 13f).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(12), 0, ui.dp(16))
        }
        panel += ui.row().apply {
            gravity = Gravity.CENTER
            addView(
                Button(activity).apply {
                    text = tr(R.string.l10n_retry)
                    isAllCaps = false
                    textSize = 13f
                    letterSpacing = 0f
                    background = ThemeManager.shape(ui.palette.accent, ui.dp(6))
                    setTextColor(ui.palette.onAccent)
                    // Goes through start, which resets attempts and hlsTried, so a retried stream
                    // gets its full retry budget again.
                    setOnClickListener { start(uri, retryPosition, shouldPlay, live) }
                },
                LinearLayout.LayoutParams(ui.dp(120), ui.dp(44)).apply {
                    marginEnd = ui.dp(12)
                },
            )
            addView(
                Button(activity).apply {
                    text = tr(R.string.l10n_back)
                    isAllCaps = false
                    textSize = 13f
                    letterSpacing = 0f
                    background = ThemeManager.shape(ui.palette.surface, ui.dp(6))
                    setTextColor(ui.palette.foreground)
                    setOnClickListener { onClose?.invoke() ?: activity.finish() }
                },
                LinearLayout.LayoutParams(ui.dp(120), ui.dp(44)),
            )
        }
        // The panel fills the whole player view.
        view.addView(
            panel,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        errorPanel = panel
    }

    fun release() {
        // Repeated calls are no-ops.
        if (released) return
        released = true
        handler.removeCallbacksAndMessages(null)
        clearError()
        // Detaches the view before the player is released so the view no longer references it.
        view.player = null
        player.release()
        loading?.invoke(false)
    }
}
