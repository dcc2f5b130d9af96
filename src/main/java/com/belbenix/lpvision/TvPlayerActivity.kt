/*
 * Plays one live channel full screen, and the remote can step through the channel's category or
 * pick from a list. onCreate resolves the channel from the STREAM_ID and CHANNEL_NAME extras
 * against DataHolder.liveStreams and puts a PlayerView without a controller under
 * LivePlayerControls. onStart builds the stream URL from the stored XTREAM_PREFS session and
 * starts StreamPlayback, and onStop releases it, so a player exists only while the screen is
 * visible. The controls get callbacks for the channel, its position, zapping, the list, search and
 * closing.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.media3.ui.PlayerView

/** Plays one live channel full screen with the live controls; the sports screen opens it. */
class TvPlayerActivity : LocalizedActivity() {
    /**
     * The preferences are read on each play, so a changed session applies to the next channel.
     */
    private val credentials by lazy { getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE) }
    private lateinit var playerView: PlayerView
    private lateinit var controls: LivePlayerControls
    /**
     * Null after onStop, and reused across zaps while the screen stays visible.
     */
    private var playback: StreamPlayback? = null
    /** The channel's category, which previous, next and the channel list go through. */
    private var channels: List<LiveStream> = emptyList()
    private var channel: LiveStream? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A missing extra gives -1. If no catalogue stream has that id, a bare LiveStream with the
        // passed name is used.
        val id = intent.getIntExtra("STREAM_ID", -1)
        val name = intent.getStringExtra("CHANNEL_NAME").orEmpty()
        val stream = DataHolder.liveStreams.firstOrNull { it.streamId == id } ?: LiveStream(name, id, null)
        // A non-empty name from the intent replaces the catalogue's name for display.
        channel = if (name.isEmpty()) stream else stream.copy(name = name)
        // When nothing shares the category, the list holds just this stream, so zapping and the
        // list still have an entry.
        channels = DataHolder.liveStreams.filter { it.categoryId == stream.categoryId }.ifEmpty { listOf(stream) }

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // Without a controller the picture lets taps through to the root, which shows the controls.
        playerView = PlayerView(this).apply { useController = false }
        root.addView(playerView, FrameLayout.LayoutParams(-1, -1))
        setContentView(root)
        // The position lambda is 1-based, so the third channel in the category reports 3, and a
        // channel not in the list reports 0.
        controls = LivePlayerControls(this, root, playerView, { window }, { channel },
            { channels.indexOfFirst { it.streamId == channel?.streamId } + 1 }, ::zap, ::browse,
            { startActivity(Intent(this, SearchActivity::class.java)) }, ::finish)
        root.setOnClickListener { controls.show() }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again after returning from search or another screen, so playback restarts
        // on the current channel.
        channel?.let(::play)
        controls.show()
    }

    override fun onStop() {
        controls.hide()
        // Dropping the reference makes the next play build a new StreamPlayback.
        playback?.release()
        playback = null
        super.onStop()
    }

    override fun onDestroy() {
        // The controls are tied to the root view, so they are released only when the activity
        // goes.
        controls.release()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the controls are shown the keys move between them.
        if (controls.visible) return super.onKeyDown(keyCode, event)
        when (keyCode) {
            // Up and channel-down both step back one channel, and down and channel-up both step
            // forward.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> zap(-1)
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_UP -> zap(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> controls.show()
            KeyEvent.KEYCODE_DPAD_LEFT -> browse()
            else -> return super.onKeyDown(keyCode, event)
        }
        // Handled keys are consumed so the system does not act on them as well.
        return true
    }

    private fun play(stream: LiveStream) {
        channel = stream
        val dns = credentials.getString("DNS", "").orEmpty()
        val user = credentials.getString("USER", "").orEmpty()
        val password = credentials.getString("PASS", "").orEmpty()
        // An existing player is reused, so zapping only switches the URL.
        val player = playback ?: StreamPlayback(this, playerView).also { playback = it }
        player.start(StreamUrls.build(dns, "live", user, password, stream.streamId.toString(), EliteLibrary.liveFormat(this)), isLive = true)
        // channel is already updated, so the controls show the new one.
        controls.refresh()
    }

    private fun zap(step: Int) {
        val index = channels.indexOfFirst { it.streamId == channel?.streamId }
        // Steps wrap around, so next from the last channel is the first.
        channels.getOrNull(Math.floorMod(index + step, channels.size.coerceAtLeast(1)))?.let(::play)
    }

    private fun browse() {
        VisionDialogs.builder(this)
            .setTitle(R.string.l10n_channel_list)
            .setItems(channels.map { it.name }.toTypedArray()) { _, index -> play(channels[index]) }
            .setNegativeButton(R.string.l10n_close, null)
            .show()
    }
}
