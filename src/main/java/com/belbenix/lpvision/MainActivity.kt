/*
 * Shows live categories and their channels, plays the chosen channel in a preview card through
 * StreamPlayback, and fills the guide bar from a short EPG request. load filters DataHolder's live
 * catalogue by hidden and adult categories and puts three virtual categories first: all (0),
 * recently viewed (-2) and favourites (-1). channelsOf turns any of these ids into its channels.
 * playChannel starts every channel: it records history, updates selection and favourite state,
 * starts the stream and asks for the guide. The player is released in onStop and started again in
 * onStart, and the preview can move into InlineFullscreen, which zaps through the same category
 * lists.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Live TV: categories, their channels, and the chosen channel in a preview with its guide. */
class MainActivity : LocalizedActivity() {
    /**
     * Holds the account's DNS, USER and PASS, plus PLAYLIST_EXPIRY for the profile dialog.
     */
    private val prefs by lazy { getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE) }
    /**
     * This getter and the two below read prefs on each use, so every request takes the values
     * saved at that moment, or empty text when a key is missing.
     */
    private val dns get() = prefs.getString("DNS", "").orEmpty()
    private val user get() = prefs.getString("USER", "").orEmpty()
    private val pass get() = prefs.getString("PASS", "").orEmpty()
    private val repository = LpVisionApp.getInstance().repository

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var categoryTitle: TextView
    private lateinit var playerView: PlayerView
    private lateinit var loading: View
    private lateinit var channelName: TextView
    private lateinit var currentProgram: TextView
    private lateinit var programTime: TextView
    /**
     * Created with the fields, before onCreate. A channel click goes to playChannel, and a
     * favourite change refreshes the lists and the preview's favourite button.
     */
    private val channelAdapter = ChannelAdapter(emptyList(), ::playChannel, { favoritesChanged(); showFavorite() })

    /**
     * Null while the screen is stopped; startStream creates it again on first use.
     */
    private var playback: StreamPlayback? = null
    /**
     * Created on the first full-screen open and reused after that, since it only moves playerView
     * in and out.
     */
    private var fullscreen: InlineFullscreen? = null
    /** Channels of the categories shown, that is less hidden and adult ones. */
    private var channels: List<LiveStream> = emptyList()
    /**
     * The three virtual categories followed by the shown panel categories; the full screen browses
     * this same list.
     */
    private var categories: List<Category> = emptyList()
    /**
     * "0" is All; a saved value is restored before load so chooseCategory reopens that category.
     */
    private var selectedCategory = "0"
    /**
     * Text from the category search field; categories are filtered by their displayed label,
     * ignoring case.
     */
    private var query = ""
    /**
     * The channel last passed to playChannel; null until one is chosen.
     */
    private var current: LiveStream? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while live TV is open.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        // LiveAppearance moves these views into a new tree, so they are found before it runs.
        rvCategories = findViewById(R.id.rv_categories)
        rvChannels = findViewById(R.id.rv_channels)
        categoryTitle = findViewById(R.id.tv_selected_category)
        playerView = findViewById(R.id.player_view)
        loading = findViewById(R.id.player_loading)
        channelName = findViewById<ViewGroup>(R.id.epg_bar).findViewById(R.id.tv_channel_name)
        currentProgram = findViewById(R.id.tv_current_program)
        programTime = findViewById(R.id.tv_program_time)
        LiveAppearance(this).apply()
        findViewById<View>(R.id.tv_layout).visibility = View.VISIBLE
        // StreamPlayback's busy callback shows this again while the stream loads.
        loading.visibility = View.GONE
        // The preview card takes the taps and opens the full screen, so the picture has no
        // controller of its own.
        playerView.useController = false

        // The header and its "more" menu click these hidden top bar views.
        findViewById<View>(R.id.iv_search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        findViewById<View>(R.id.iv_reload).setOnClickListener { reload() }
        findViewById<View>(R.id.iv_history).setOnClickListener { startActivity(Intent(this, HistoryActivity::class.java)) }
        findViewById<View>(R.id.btn_messages).setOnClickListener { HomeActivity.notifications(this) }
        findViewById<View>(R.id.iv_profile).setOnClickListener {
            EliteLibrary.playlists(this, user, prefs.getString("PLAYLIST_EXPIRY", null))
        }
        // Toggles the category list; on narrow screens it replaces the channel list while shown.
        findViewById<View>(R.id.btn_select_category).setOnClickListener { showCategoryList(rvCategories.visibility != View.VISIBLE) }
        // The full screen needs a current channel; openFullScreen shows a toast otherwise.
        findViewById<View>(R.id.player_container).setOnClickListener { openFullScreen() }
        // The field is found by its tag, and the safe call leaves the categories unfiltered when
        // no such field exists.
        findViewById<ViewGroup>(android.R.id.content).findViewWithTag<EditText>("category_search")
            ?.doAfterTextChanged { query = it.toString(); showCategories() }

        rvCategories.layoutManager = LinearLayoutManager(this)
        // Counts and selection change in place, without change animations.
        rvCategories.itemAnimator = null
        rvChannels.layoutManager = LinearLayoutManager(this)
        rvChannels.adapter = channelAdapter
        selectedCategory = savedInstanceState?.getString("selected_category") ?: "0"
        // load has to run first, as play looks the id up among the shown channels. A saved channel
        // wins over the intent's extra, -1 stands for no id, and play does nothing unless a shown
        // channel has the id.
        load()
        play(savedInstanceState?.getInt("channel", -1) ?: intent.getIntExtra(PLAY_CHANNEL_ID, -1))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this intent. The CLEAR_TOP and SINGLE_TOP
        // flags from ContinueWatchingActivity.resume deliver it here instead of opening a new
        // screen.
        setIntent(intent)
        play(intent.getIntExtra(PLAY_CHANNEL_ID, -1))
    }

    override fun onStart() {
        super.onStart()
        // onStop released the player, so the channel starts again when the screen comes back.
        if (playback == null) current?.let(::startStream)
    }

    override fun onStop() {
        // The full screen goes before the playback it shows.
        fullscreen?.dismiss()
        // Releasing here ends playback whenever the screen is hidden; onStart starts the current
        // channel again.
        playback?.release()
        playback = null
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Back from the full screen or a dialog, where the channel's favourite may have changed.
        if (hasFocus) {
            showFavorite()
            favoritesChanged()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selected_category", selectedCategory)
        // -1 is stored when no channel was chosen, and onCreate then plays nothing.
        outState.putInt("channel", current?.streamId ?: -1)
        super.onSaveInstanceState(outState)
    }

    /**
     * Hidden and adult categories drop out with all their channels. Panel categories that reuse
     * the ids 0, -1 or -2 are dropped so they cannot clash with the virtual ones. When the saved
     * category no longer exists, the first one, All, is chosen.
     */
    private fun load() {
        val hidden = EliteLibrary.hidden(this, "live")
        val shown = DataHolder.liveCategories.filterNot { hidden.contains(it.categoryId) || CategoryNameUtils.isAdultCategoryName(it.categoryName) }
        val allowed = shown.map { it.categoryId }.toSet()
        // A channel whose categoryId is null is never in allowed, so it is left out of every list.
        channels = DataHolder.liveStreams.filter { it.categoryId in allowed }
        categories = listOf(
            Category("0", tr(R.string.l10n_all)),
            Category("-2", getString(R.string.elite_recently_viewed)),
            Category("-1", tr(R.string.l10n_favorites))
        ) + shown.filterNot { it.categoryId in setOf("0", "-1", "-2") }
        chooseCategory(categories.firstOrNull { it.categoryId == selectedCategory } ?: categories.first())
    }

    /**
     * Favourites and recently viewed are read from storage on each call. Recently viewed keeps
     * history order, newest first, and skips history entries whose channel is no longer shown.
     */
    private fun channelsOf(categoryId: String): List<LiveStream> = when (categoryId) {
        "0" -> channels
        "-1" -> channels.filter { FavoriteManager.isFavorite(this, it.streamId) }
        "-2" -> channels.associateBy { it.streamId }.let { byId ->
            HistoryManager.getHistory(this).filter { it.type == ContentType.LIVE }.mapNotNull { byId[it.id] }
        }
        else -> channels.filter { it.categoryId == categoryId }
    }

    private fun showCategories() {
        val list = categories.filter { CategoryNameUtils.displayCategoryLabel(it.categoryName).contains(query, true) }
        // Real categories are counted from the channels, for example three channels in category 5
        // give 5 to 3. The virtual counts are added last, so they win if a key is repeated.
        val counts = channels.mapNotNull { it.categoryId }.groupingBy { it }.eachCount() +
            listOf("0", "-1", "-2").associateWith { channelsOf(it).size }
        val adapter = rvCategories.adapter as? CategoryAdapter
        // The existing adapter is updated in place when updatePresentation returns true. A null
        // adapter or a false result installs a new adapter.
        if (adapter?.updatePresentation(list, counts, selectedCategory) != true) {
            rvCategories.adapter = CategoryAdapter(list, counts = counts, selected = selectedCategory) { chooseCategory(it) }
        }
    }

    private fun chooseCategory(category: Category) {
        selectedCategory = category.categoryId
        categoryTitle.text = CategoryNameUtils.displayCategoryLabel(category.categoryName)
        channelAdapter.updateList(channelsOf(category.categoryId))
        showCategories()
        // Where the layout has no separate category pane, choosing a category switches back to its
        // channels.
        if (!LiveAppearance.hasCategoryPane(this)) showCategoryList(false)
    }

    /** Narrow screens show the categories in place of the channels. */
    private fun showCategoryList(show: Boolean) {
        rvCategories.visibility = if (show) View.VISIBLE else View.GONE
        rvChannels.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun play(streamId: Int) {
        channels.firstOrNull { it.streamId == streamId }?.let(::playChannel)
    }

    /**
     * current is set first, because the guide callback compares against it. The guide labels are
     * cleared so the previous channel's programme does not stay shown while the reply is pending.
     * showCategories runs after the history entry is saved, so the recently viewed count includes
     * this channel.
     */
    fun playChannel(channel: LiveStream) {
        current = channel
        channelAdapter.selectChannel(channel.streamId)
        channelName.text = channel.name
        currentProgram.text = ""
        programTime.text = ""
        showFavorite()
        HistoryManager.addToHistory(this, HistoryItem(channel.streamId, channel.name, channel.streamIcon, ContentType.LIVE, categoryId = channel.categoryId))
        showCategories()
        startStream(channel)
        repository.getShortEpg(dns, user, pass, channel.streamId) { reply ->
            // A late reply for a channel since left is dropped.
            if (current?.streamId != channel.streamId || isDestroyed) return@getShortEpg
            // Timestamps are in seconds. The first listing that has not yet ended is shown, and
            // one with no stop time counts as never ending. For example, at now 1000, listings
            // ending at 900 and 1200 give the second.
            val now = System.currentTimeMillis() / 1000
            val listing = reply?.epgListings?.firstOrNull { now < (it.stopTimestamp ?: Long.MAX_VALUE) }
            // A null reply or no current listing shows the not-available text, and the time line
            // stays empty.
            currentProgram.text = listing?.title?.let(::guideText) ?: tr(R.string.l10n_not_available)
            programTime.text = listing?.let { "${clock(it.startTimestamp)} - ${clock(it.stopTimestamp)}" }.orEmpty()
        }
    }

    private fun startStream(channel: LiveStream) {
        // The existing player is reused when there is one, so zapping only starts a new URL on it.
        val player = playback ?: StreamPlayback(this, playerView) { busy ->
            loading.visibility = if (busy) View.VISIBLE else View.GONE
        }.also { playback = it }
        // The URL uses the "live" type, the saved credentials and the output format chosen in
        // EliteLibrary.
        player.start(StreamUrls.build(dns, "live", user, pass, channel.streamId.toString(), EliteLibrary.liveFormat(this)), isLive = true)
    }

    /** The provider sends guide text in base64; text that does not decode to UTF-8 is shown as sent. */
    private fun guideText(text: String): String = runCatching {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(text, Base64.DEFAULT))).toString()
    }.getOrDefault(text)

    /** Guide times follow the app's 12/24-hour setting, as the home clock does. */
    private fun clock(seconds: Long?): String {
        // Only the value "12" selects the 12-hour clock; a missing or any other value gives
        // 24-hour. For example, 13:05 shows as 1:05 PM under an English locale.
        val twelve = getSharedPreferences("elite_settings", MODE_PRIVATE).getString("time_format", "24") == "12"
        // A null timestamp gives empty text for that side of the range.
        return seconds?.let {
            DateTimeFormatter.ofPattern(if (twelve) "h:mm a" else "HH:mm", AppLanguage.locale(this))
                .format(Instant.ofEpochSecond(it).atZone(ZoneId.systemDefault()))
        }.orEmpty()
    }

    fun togglePreviewFavorite(button: TextView) {
        // Does nothing while no channel has been chosen.
        val channel = current ?: return
        FavoriteManager.toggleFavorite(this, channel.streamId)
        showFavorite(button)
        favoritesChanged()
    }

    /** The preview's favourite button takes the focus colour while the channel is a favourite. */
    private fun showFavorite(button: TextView? = window.decorView.findViewWithTag("live_favorite")) {
        // False when there is no current channel, so the button shows white with the add
        // description.
        val saved = current?.let { FavoriteManager.isFavorite(this, it.streamId) } == true
        val color = if (saved) ThemeManager.focusColor else Color.WHITE
        button?.setTextColor(color)
        button?.compoundDrawablesRelative?.firstOrNull()?.setTint(color)
        button?.contentDescription = tr(if (saved) R.string.l10n_remove_favorite else R.string.l10n_add_favorite)
    }

    /** Hearts, the favourites count and, while it is shown, the favourites list follow a change. */
    private fun favoritesChanged() {
        // The favourites list is rebuilt because its members change; other lists only redraw their
        // hearts.
        if (selectedCategory == "-1") channelAdapter.updateList(channelsOf("-1")) else channelAdapter.notifyDataSetChanged()
        showCategories()
    }

    private fun openFullScreen() {
        if (current == null) {
            Toast.makeText(this, tr(R.string.l10n_no_stream), Toast.LENGTH_SHORT).show()
            return
        }
        (fullscreen ?: InlineFullscreen(this, playerView).also { fullscreen = it }).show(InlineFullscreen.LiveControls(
            categories = categories,
            channelsFor = { channelsOf(it.categoryId) },
            current = { current },
            onZap = ::playChannel,
            onDpad = { _, action -> action() }
        ) { startActivity(Intent(this, SearchActivity::class.java)) })
    }

    private fun reload() {
        VisionDialogs.builder(this).setTitle(R.string.elite_reload).setMessage(R.string.elite_reload_question)
            .setPositiveButton(R.string.elite_yes) { _, _ ->
                Toast.makeText(this, tr(R.string.l10n_loading), Toast.LENGTH_SHORT).show()
                // The coroutine belongs to the activity's lifecycle, and rethrowing cancellation
                // ends it there, so load does not run after the screen is destroyed.
                lifecycleScope.launch {
                    // A failed download leaves the catalogue already shown.
                    try {
                        repository.forceRefreshAllDataFromNetwork(dns, user, pass) { _, _ -> }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                    // Runs after success or failure, applying the current hidden settings to
                    // whatever catalogue DataHolder holds.
                    load()
                }
            }.setNegativeButton(R.string.elite_no, null).show()
    }


    companion object {
        const val PLAY_CHANNEL_ID = "PLAY_CHANNEL_ID"

        /**
         * The device's MAC as the panel knows it: wlan0's or eth0's hardware address, else one
         * made from ANDROID_ID, else Android's placeholder for a hidden address.
         */
        fun getMacAddress(context: Context): String {
            // Only a 6-byte hardware address is accepted, and wlan0 is tried before eth0. A lookup
            // that throws counts as no address.
            val hardware = listOf("wlan0", "eth0").firstNotNullOfOrNull { name ->
                runCatching { NetworkInterface.getByName(name)?.hardwareAddress }.getOrNull()?.takeIf { it.size == 6 }
            }
            // Each byte becomes two upper-case hex digits, joined by colons.
            if (hardware != null) return hardware.joinToString(":") { "%02X".format(Locale.ROOT, it) }
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // The id is padded with zeros to at least 12 characters and cut to the first 12. For
            // example, "abc" becomes 000000000ABC and then 00:00:00:00:0A:BC. A null id gives the
            // placeholder.
            return id?.padStart(12, '0')?.take(12)?.uppercase()?.chunked(2)?.joinToString(":") ?: "02:00:00:00:00:00"
        }
    }
}
