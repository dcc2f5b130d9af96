/*
 * Builds a full-screen overlay of live-TV controls over a PlayerView: a top bar of icon buttons,
 * centred previous/play/next buttons, vertical brightness and volume sliders at the sides, and a
 * bottom strip with the channel title, a live badge and the video resolution. The owner passes
 * callbacks for the current channel, its number, channel changes, browsing, search and back, and
 * drives the overlay through show, hide, refresh and release. show attaches this object as
 * listener to whatever player the PlayerView holds at that moment, rereads the slider levels and
 * starts a 6.5 second auto-hide timer, which button presses, slider keys and touch ends restart.
 * The track buttons open a single-choice dialog that writes track-selection overrides back to that
 * player.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.Locale

/**
 * Acts as a Player.Listener only to keep the play/pause icon and the resolution text in step with
 * the attached player.
 */
class LivePlayerControls(
    private val activity: Activity,
    content: ViewGroup,
    private val playerView: PlayerView,
    private val window: () -> Window?,
    private val channel: () -> LiveStream?,
    private val channelNumber: () -> Int,
    private val changeChannel: (Int) -> Unit,
    private val browse: () -> Unit,
    private val search: () -> Unit,
    private val back: () -> Unit
) : Player.Listener {

    private val ui = ScreenUi(activity)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Screens shorter than 440dp switch to smaller buttons, margins and text sizes.
     */
    private val compact = activity.resources.configuration.screenHeightDp < 440
    private val buttonSize = ui.dp(if (compact) 37 else 48)
    private val transportSize = ui.dp(if (compact) 50 else 68)
    private val edge = ui.dp(if (compact) 9 else 18)
    private val sliderAccent = ThemeManager.focusColor

    /**
     * Covers the whole content area and starts GONE, so visible is false until show runs; a tap on
     * the dimmed backdrop outside any button hides it.
     */
    private val root = FrameLayout(activity).apply {
        tag = "elite_live_transport"
        visibility = View.GONE
        setBackgroundColor(0x51000000)
        setOnClickListener { hide() }
    }
    private val title = ui.text("", if (compact) 15f else 21f, false, Color.WHITE).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val resolution = ui.text("", if (compact) 11f else 14f, false, Color.WHITE)
    private lateinit var favorite: ImageView
    private lateinit var play: ImageView
    /**
     * The player this object is currently registered on, kept so it can be detached when the
     * PlayerView's player changes or on release.
     */
    private var player: Player? = null
    /**
     * Held so a second track dialog is not opened over the first, so release can dismiss it, and
     * so a click can be checked against the dialog that is still current.
     */
    private var trackDialog: AlertDialog? = null
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the pending auto-hide post.
     */
    private val hideTask = Runnable { hide() }
    // Each slider reads its level again when the overlay shows, as keys or other apps may have changed it.
    private val sliderLevels = mutableListOf<() -> Unit>()

    val visible: Boolean get() = root.visibility == View.VISIBLE

    /**
     * Children are added to a FrameLayout, so later ones draw on top: top bar, transport row, the
     * two slider columns, then the bottom strip.
     */
    init {
        content.addView(root, ViewGroup.LayoutParams(-1, -1))
        root.addView(ui.row().apply {
            setPadding(edge, 0, edge, 0)
            addView(icon(R.drawable.lp_arrow_left, R.string.l10n_back_home, back))
            // A weighted spacer that pushes every later icon to the right end of the top bar.
            addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(icon(R.drawable.elite_channel_list, R.string.l10n_channel_list) {
                hide()
                browse()
            })
            // Assigned before refresh can run, because refresh recolours it; toggling the
            // favourite then calls refresh so the heart tint and description flip at once.
            favorite = icon(R.drawable.lp_heart, R.string.l10n_add_favorite) {
                channel()?.let { FavoriteManager.toggleFavorite(activity, it.streamId) }
                refresh()
            }
            addView(favorite)
            addView(icon(R.drawable.lp_search, R.string.l10n_search) {
                hide()
                search()
            })
            addView(icon(R.drawable.elite_closed_captions, R.string.elite_subtitles) {
                tracks(C.TRACK_TYPE_TEXT)
            })
            addView(icon(R.drawable.elite_audio_track, R.string.elite_audio_tracks) {
                tracks(C.TRACK_TYPE_AUDIO)
            })
            addView(icon(R.drawable.lp_maximize, R.string.l10n_fullscreen) {
                // Switches between FIT and ZOOM; any other resize mode set elsewhere goes to FIT.
                playerView.resizeMode = if (playerView.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            })
        }, FrameLayout.LayoutParams(-1, buttonSize, Gravity.TOP).also {
            it.topMargin = edge
        })
        root.addView(ui.row().apply {
            // changeChannel receives a step of -1 or +1; refresh follows so the title reads the
            // new channel from the callbacks.
            addView(icon(R.drawable.elite_previous, R.string.elite_previous_channel) { changeChannel(-1); refresh() }.apply {
                setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                layoutParams = LinearLayout.LayoutParams(transportSize, transportSize).apply {
                    marginStart = edge
                    marginEnd = edge
                }
            })
            // Only toggles playback; the icon itself changes when the player reports
            // onPlayWhenReadyChanged.
            play = icon(R.drawable.elite_pause, R.string.elite_pause) {
                player?.let { if (it.playWhenReady) it.pause() else it.play() }
            }.apply {
                // Lets show move focus here even when the device is in touch mode, so a remote's
                // d-pad starts on play.
                isFocusableInTouchMode = true
                setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                layoutParams = LinearLayout.LayoutParams(transportSize, transportSize).apply {
                    marginStart = edge
                    marginEnd = edge
                }
            }
            addView(play)
            addView(icon(R.drawable.elite_next, R.string.elite_next_channel) { changeChannel(1); refresh() }.apply {
                setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
                layoutParams = LinearLayout.LayoutParams(transportSize, transportSize).apply {
                    marginStart = edge
                    marginEnd = edge
                }
            })
        }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        // If the AudioManager is null, no volume slider is built.
        val audio = activity.getSystemService(AudioManager::class.java)
        // Reads the window brightness as 0–100; a negative value means no override is set, and
        // 0.65 is shown instead (for example 0.4 gives 40, -1 gives 65). Writing divides by 100
        // with a floor of 0.02, so slider 0 never sets brightness 0.
        slider(R.drawable.elite_brightness, R.string.elite_brightness, 100, {
            ((window()?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.65f) * 100).toInt()
        }, Gravity.START) {
            window()?.let { target ->
                val attributes = target.attributes
                attributes.screenBrightness = (it / 100f).coerceAtLeast(0.02f)
                target.attributes = attributes
            }
        }
        audio?.let {
            // The slider range is the music stream's own maximum; flag 0 changes the level without
            // showing the system volume UI.
            slider(R.drawable.lp_volume_2, R.string.elite_volume, it.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                { audio.getStreamVolume(AudioManager.STREAM_MUSIC) }, Gravity.END) { value: Int ->
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
            }
        }
        root.addView(ui.column().apply {
            setPadding(edge, 0, edge, edge)
            addView(ui.row().apply {
                addView(ui.icon(R.drawable.lp_logo).apply {
                    layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize).apply { marginEnd = ui.dp(8) }
                })
                addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            })
            addView(ui.row().apply {
                // A 3dp white line that fills the width left over beside the LIVE badge and the
                // resolution text.
                addView(View(activity).apply { setBackgroundColor(Color.WHITE) },
                    LinearLayout.LayoutParams(0, ui.dp(3), 1f))
                addView(ui.text(tr(R.string.l10n_live), if (compact) 11f else 14f, true, Color.WHITE).apply {
                    background = ThemeManager.shape(0xFF9E2B62.toInt(), ui.dp(6))
                    setPadding(ui.dp(9), ui.dp(3), ui.dp(9), ui.dp(3))
                }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.dp(12); marginEnd = ui.dp(7) })
                addView(resolution)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = edge })
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    /**
     * Every overlay button restarts the auto-hide timer before running its action, so pressing
     * buttons keeps the overlay up.
     */
    private fun icon(resource: Int, label: Int, action: () -> Unit) = ui.icon(resource, activity.getString(label)) {
        resetTimer()
        action()
    }.apply {
        setColorFilter(Color.WHITE)
        background = ThemeManager.shape(0xC0111B30.toInt(), ui.dp(10))
        foreground = RemoteFocus.outline(activity)
        setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(7))
        layoutParams = LinearLayout.LayoutParams(buttonSize, buttonSize)
    }

    /**
     * Builds one side column of an icon over a vertical SeekBar, placed at the start or end edge
     * and centred vertically.
     */
    @Suppress("SameParameterValue")
    private fun slider(
        icon: Int,
        label: Int,
        max: Int,
        current: () -> Int,
        edgeGravity: Int,
        change: (Int) -> Unit
    ) {
        // The bar length is 30% of the screen height in dp, clamped to 58–176dp: a 400dp-tall
        // screen gives 120dp, an 800dp one gives 176dp.
        val length = ui.dp(
            (activity.resources.configuration.screenHeightDp * 0.30f).toInt()
                .coerceIn(58, 176)
        )
        val column = ui.column().apply { gravity = Gravity.CENTER_HORIZONTAL }
        column.addView(ui.icon(icon).apply {
            setColorFilter(Color.WHITE)
            setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(7))
        }, LinearLayout.LayoutParams(buttonSize, buttonSize))
        // The slot is buttonSize wide and length tall, while the SeekBar inside is length wide and
        // buttonSize tall; rotating it about its centre makes it fill the slot upright.
        val slot = FrameLayout(activity).apply {
            addView(SeekBar(activity).apply {
                this.max = max
                progress = current()
                // Registers a closure that show calls to reread the level from its source.
                sliderLevels += { progress = current() }
                // Rotated so the bar runs vertically; up/down keys adjust it, left/right leave it
                rotation = -90f
                progressTintList = ColorStateList.valueOf(sliderAccent)
                progressBackgroundTintList = ColorStateList.valueOf(Color.WHITE)
                thumbTintList = ColorStateList.valueOf(Color.WHITE)
                contentDescription = activity.getString(label)
                isFocusable = true
                foreground = RemoteFocus.outline(activity)
                setPadding(ui.dp(5), 0, ui.dp(5), 0)
                setOnKeyListener { _, key, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    when (key) {
                        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // Each key press moves by max/15 with a minimum of 1: brightness (max
                            // 100) steps by 6, a volume max of 15 steps by 1, and a max of 10
                            // gives 0, raised to 1. SeekBar clamps progress into 0..max before
                            // change reads it back.
                            progress += ((max / 15).coerceAtLeast(1))
                                .let { if (key == KeyEvent.KEYCODE_DPAD_UP) it else -it }
                            change(progress)
                            resetTimer()
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // Left and right are consumed and send focus to the play button, so a
                            // sideways press leaves the slider.
                            play.requestFocus()
                            true
                        }
                        else -> false
                    }
                }
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(view: SeekBar, value: Int, fromUser: Boolean) {
                        // Setting progress in code reports fromUser = false, so the key handler's
                        // own change() call is not repeated here.
                        // While a finger drags the bar it is pressed; onStopTrackingTouch then
                        // restarts the timer.
                        if (fromUser) {
                            // This is the touch path; key presses set progress in code and report
                            // fromUser false.
                            change(value)
                            if (!view.isPressed) resetTimer()
                        }
                    }

                    override fun onStartTrackingTouch(view: SeekBar) {
                        // Cancels the auto-hide while a finger drags, so the overlay cannot vanish
                        // mid-gesture.
                        this@LivePlayerControls.handler.removeCallbacks(hideTask)
                    }

                    override fun onStopTrackingTouch(view: SeekBar) = resetTimer()
                })
            }, FrameLayout.LayoutParams(length, buttonSize, Gravity.CENTER))
        }
        column.addView(slot, LinearLayout.LayoutParams(buttonSize, length))
        root.addView(column, FrameLayout.LayoutParams(buttonSize, -2, edgeGravity or Gravity.CENTER_VERTICAL).apply {
            marginStart = edge
            marginEnd = edge
        })
    }

    /**
     * Compares the player by identity and moves the listener only when the PlayerView now holds a
     * different player than before.
     */
    fun show() {
        if (player !== playerView.player) {
            player?.removeListener(this)
            player = playerView.player
            player?.addListener(this)
        }
        root.visibility = View.VISIBLE
        // Runs after the root is made visible, so each slider shows the current brightness and
        // volume.
        sliderLevels.forEach { it() }
        refresh()
        play.requestFocus()
        // Runs after the visibility change, because resetTimer posts only while the overlay is
        // visible.
        resetTimer()
    }

    fun hide() {
        root.visibility = View.GONE
        handler.removeCallbacks(hideTask)
    }

    /**
     * Always cancels first, so at most one auto-hide is pending; nothing is posted once the
     * overlay is hidden.
     */
    fun resetTimer() {
        handler.removeCallbacks(hideTask)
        if (visible) handler.postDelayed(hideTask, 6_500L)
    }

    /**
     * Dismisses any track dialog, hides, and detaches from the player so it no longer calls back
     * into these views.
     */
    fun release() {
        trackDialog?.dismiss()
        trackDialog = null
        hide()
        player?.removeListener(this)
        player = null
    }

    /**
     * A size with zero width or height, as with VideoSize.UNKNOWN, clears the text instead of
     * showing 0 x 0.
     */
    override fun onVideoSizeChanged(videoSize: VideoSize) {
        resolution.text = if (videoSize.width > 0 && videoSize.height > 0) {
            activity.getString(R.string.elite_resolution, videoSize.width, videoSize.height)
        } else ""
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        play.setImageResource(if (playWhenReady) R.drawable.elite_pause else R.drawable.lp_play)
        play.contentDescription = activity.getString(
            if (playWhenReady) R.string.elite_pause else R.string.l10n_play
        )
    }

    /**
     * The title is blank without a channel, uses the numbered format when the number is positive,
     * and otherwise shows just the name.
     */
    fun refresh() {
        val current = channel()
        val number = channelNumber()
        title.text = when {
            current == null -> ""
            number > 0 -> activity.getString(R.string.elite_channel_position, number, current.name)
            else -> current.name
        }
        val saved = current != null && FavoriteManager.isFavorite(activity, current.streamId)
        favorite.setColorFilter(if (saved) ThemeManager.focusColor else Color.WHITE)
        favorite.contentDescription = tr(
            if (saved) R.string.l10n_remove_favorite else R.string.l10n_add_favorite
        )
        // Calls the listener methods directly with the attached player's state, so the icon and
        // resolution are right even if no callback has fired yet; with no player it shows the
        // paused icon and a blank resolution.
        onPlayWhenReadyChanged(player?.playWhenReady == true, 0)
        onVideoSizeChanged(player?.videoSize ?: VideoSize.UNKNOWN)
    }

    private fun tracks(type: Int) {
        // Returns early while a dialog is already showing or the activity is finishing or
        // destroyed, and when no player is attached.
        if (trackDialog?.isShowing == true || activity.isFinishing || activity.isDestroyed) return
        val active = player ?: return
        // Flattens every group of the requested type into (group, track index) pairs, keeping only
        // supported tracks.
        val choices = active.currentTracks.groups
            .filter { it.type == type }
            .flatMap { group ->
                (0 until group.length)
                    .filter { group.isTrackSupported(it) }
                    .map { group to it }
            }
        val dialog = VisionDialogs.builder(activity)
            .setTitle(if (type == C.TRACK_TYPE_TEXT) R.string.elite_subtitles else R.string.elite_audio_tracks)
        if (choices.isEmpty()) {
            dialog.setMessage(R.string.elite_no_tracks).setPositiveButton(R.string.l10n_ok, null)
        } else {
            // Row 0 of the list is the "disable subtitles" or "automatic" entry, so track rows are
            // shifted by one. indexOfFirst gives -1 when nothing is selected, which lands on row
            // 0; a selected choice at index 2 becomes row 3.
            val initial = choices.indexOfFirst { it.first.isTrackSelected(it.second) } + 1
            dialog.setSingleChoiceItems(
                buildList {
                    add(activity.getString(if (type == C.TRACK_TYPE_TEXT) R.string.elite_disable_subtitles else R.string.elite_auto_track))
                    choices.forEachIndexed { index, (group, trackIndex) ->
                        val format = group.getTrackFormat(trackIndex)
                        // The label falls back from the format label to the language's display
                        // name, then to the 1-based position.
                        add(format.label ?: format.language?.let { Locale.forLanguageTag(it).displayLanguage } ?: (index + 1).toString())
                    }
                }.toTypedArray(),
                initial
            ) { dialogInterface, selected ->
                if (player === active && trackDialog === dialogInterface &&
                    trackDialog?.isShowing == true) {
                    // The click applies only while the dialog is current and the player unchanged.
                    // Overrides of this type are cleared first; row 0 disables text tracks for
                    // subtitles but only clears overrides for audio, leaving automatic selection.
                    // A row n above 0 overrides with choices[n - 1].
                    active.trackSelectionParameters = active.trackSelectionParameters.buildUpon()
                        .clearOverridesOfType(type)
                        .setTrackTypeDisabled(type, type == C.TRACK_TYPE_TEXT && selected == 0)
                        .also { parameters ->
                            if (selected > 0) {
                                val (group, trackIndex) = choices[selected - 1]
                                parameters.setOverrideForType(
                                    TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
                                )
                            }
                        }
                        .build()
                    // Dismissing runs the dismiss listener, which restarts the auto-hide timer.
                    dialogInterface.dismiss()
                }
            }
        }
        // The overlay stays up while the dialog is open; the dismiss listener rearms the timer
        // afterwards.
        handler.removeCallbacks(hideTask)
        trackDialog = dialog
            .setOnDismissListener { resetTimer() }
            .show()
    }
}
