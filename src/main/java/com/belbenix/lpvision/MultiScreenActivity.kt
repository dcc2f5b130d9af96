/*
 * Shows two live channels side by side, each card with its own channel picker and audio toggle,
 * and lets the sound come from only one of them. A channel picked in choose() goes to play(),
 * which stores it on the card's Screen, reuses or creates that card's StreamPlayback, and calls
 * updateAudio so only the screen at audioScreen is audible. Players are built in onStart from the
 * stored channels and released in onStop, so they exist only while the activity is visible. Chosen
 * stream ids and the audio index are saved in the state bundle and restored in onCreate.
 */
package com.belbenix.lpvision

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
class MultiScreenActivity : VisionActivity() {
    /**
     * The views are fixed per card, while channel outlives onStop and playback does not, so
     * onStart can rebuild the player from the channel.
     */
    private data class Screen(val video: PlayerView, val picker: Button, val audio: Button) {
        var channel: LiveStream? = null
        var playback: StreamPlayback? = null
    }
    private val credentials by lazy { getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE) }
    private val screens = mutableListOf<Screen>()
    /**
     * Index into screens of the one card whose player is unmuted; updateAudio mutes every other
     * card.
     */
    private var audioScreen = 0
    private val ui by lazy { ScreenUi(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ui.column().apply {
            setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(18))
            setBackgroundColor(Color.BLACK)
        }
        val header = ui.row()
        val back = Button(this).apply { text = getString(R.string.l10n_back); setOnClickListener { finish() } }
        header.addView(back)
        header.addView(ui.icon(R.drawable.lp_logo).apply { setPadding(ui.dp(5), ui.dp(5), ui.dp(5), ui.dp(5)) },
            LinearLayout.LayoutParams(ui.dp(37), ui.dp(37)).apply { marginStart = ui.dp(10) })
        header.addView(ui.text(getString(R.string.ino_multi_screen), 22f, true).apply {
            setPadding(ui.dp(16), 0, 0, 0)
            gravity=Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        root.addView(header)

        val screensRow = ui.row()
        repeat(2) { index ->
            val card = ui.column().apply {
                background = ThemeManager.shape(ui.palette.surface, ui.dp(12), ui.palette.border)
                setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(4))
            }
            // With the controller off and focus blocked on the player and its children, D-pad
            // focus moves between the buttons instead of the video.
            val video = PlayerView(this).apply { useController = false; isFocusable = false; descendantFocusability=ViewGroup.FOCUS_BLOCK_DESCENDANTS }
            val picker = Button(this).apply { isSingleLine=true; ellipsize=android.text.TextUtils.TruncateAt.END; text = getString(R.string.ino_choose_channel); setOnClickListener { choose(index) } }
            // Tapping a card's audio button moves the sound to that card.
            val audio = Button(this).apply { setOnClickListener { audioScreen = index; updateAudio() } }
            card.addView(video, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            card.addView(ui.row().apply {
                addView(picker, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(audio, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            })
            listOf(picker,audio).forEach {
                it.isAllCaps=false
                it.backgroundTintList=null
                it.setTextColor(ui.palette.foreground)
                it.background=ThemeManager.outlined(this, ui.dp(8), if(it===picker)ui.palette.accent else ThemeManager.barColor)
            }
            // The first card gets a 6dp end margin and the second a 6dp start margin, which leaves
            // a 12dp gap between them.
            screensRow.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply { topMargin=ui.dp(12); marginStart=if(index==0)0 else ui.dp(6); marginEnd=if(index==0)ui.dp(6) else 0 })
            val screen = Screen(video, picker, audio)
            screens.add(screen)
            // Without a bundle, saved is null and nothing matches, so the card keeps its
            // placeholder label.
            val saved = savedInstanceState?.getInt("channel_$index", -1)
            // A saved channel is restored only if selectableChannels still offers it, so a channel
            // whose category has since been hidden stays unselected.
            DataHolder.liveStreams.firstOrNull { saved != null && it.streamId == saved }?.takeIf(selectableChannels()::contains)?.let { screen.channel = it; screen.picker.text = it.name }
        }
        // With no saved state, the first card gets the sound.
        audioScreen = savedInstanceState?.getInt("active_audio") ?: 0
        root.addView(screensRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        ThemeManager.applyScreen(this)
        screens.first().picker.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        screens.forEach { screen -> screen.channel?.let { play(screen, it) } }
        // Runs even when no channel is set, because this call is what first fills in the audio
        // buttons' text.
        updateAudio()
    }

    override fun onStop() {
        screens.forEach {
            // The player is released on stop and the field is cleared, so the next play builds a
            // fresh StreamPlayback.
            it.playback?.release()
            it.playback = null
        }
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // -1 marks a card with no channel.
        screens.forEachIndexed { index, screen -> outState.putInt("channel_$index", screen.channel?.streamId ?: -1) }
        outState.putInt("active_audio", audioScreen)
        super.onSaveInstanceState(outState)
    }

    private fun selectableChannels(): List<LiveStream> {
        val hidden = EliteLibrary.hidden(this, "live")
        // Keeps the ids of categories that are neither in the hidden set for "live" nor flagged by
        // CategoryNameUtils as adult.
        val allowed = DataHolder.liveCategories.filterNot { hidden.contains(it.categoryId) || CategoryNameUtils.isAdultCategoryName(it.categoryName) }.map { it.categoryId }.toSet()
        // A stream whose category is not in the loaded category list is excluded too.
        return DataHolder.liveStreams.filter { it.categoryId in allowed }
    }

    private fun choose(index: Int) {
        val channels = selectableChannels()
        if (channels.isEmpty()) return Toast.makeText(this, R.string.l10n_no_channels_group, Toast.LENGTH_SHORT).show()
        val content = ui.column()
        val search = EditText(this).apply { hint = getString(R.string.l10n_search_channels); isSingleLine = true }
        val list = ListView(this).apply { isFocusable = true }
        // Holds the filtered list currently on screen, so a clicked row position maps to the right
        // channel.
        var visible = channels
        fun update(query: String) {
            // Case-insensitive substring match: "news" matches "World NEWS", and an empty query
            // keeps every channel.
            visible = channels.filter { it.name.contains(query, true) }
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, visible.map { it.name })
        }
        update("")
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = update(s.toString())
        })
        content.addView(search, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(230)))
        val dialog = VisionDialogs.builder(this)
            .setTitle(R.string.ino_choose_channel)
            .setView(content)
            .setNegativeButton(R.string.l10n_cancel, null)
            .show()
        // The dialog closes even if the position has no channel.
        list.setOnItemClickListener { _, _, position, _ -> visible.getOrNull(position)?.let { play(screens[index], it) }; dialog.dismiss() }
        list.requestFocus()
    }

    private fun play(screen: Screen, channel: LiveStream) {
        val dns = credentials.getString("DNS", "") ?: ""
        val user = credentials.getString("USER", "") ?: ""
        val password = credentials.getString("PASS", "") ?: ""
        // Returns silently when any credential is blank, leaving the card's channel and label
        // unchanged.
        if (dns.isBlank() || user.isBlank() || password.isBlank()) return
        screen.channel = channel
        screen.picker.text = channel.name
        // Each card keeps one StreamPlayback, which is reused when its channel changes.
        val playback = screen.playback ?: StreamPlayback(this, screen.video).also { screen.playback = it }
        // Volume is set on the card's existing player before the new stream starts.
        updateAudio()
        playback.start(
            StreamUrls.build(dns, "live", user, password, channel.streamId.toString(), EliteLibrary.liveFormat(this)),
            isLive = true
        )
    }

    private fun updateAudio() {
        screens.forEachIndexed { index, screen ->
            val active = index == audioScreen
            // A card without playback is skipped; its label still updates.
            screen.playback?.player?.volume = if (active) 1f else 0f
            screen.audio.text = getString(if (active) R.string.ino_audio_on else R.string.ino_audio_off)
        }
    }
}
