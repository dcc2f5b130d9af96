package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.StandIns

/**
 * Live TV, its full screen, the TV player and multi-screen, behind the licence. The stand-in
 * licence refuses, and the check each screen starts on resume signs the session out: what needs
 * the session (the stream and guide requests) is what the screens do as they open; the controls
 * checked after it need none; each test ends on the sign-out the app does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class LiveTvTest {
    private val driver = Driver()
    private val app = driver.app

    /** Begins behind the licence with the catalogue loaded, as the splash leaves it. */
    private fun signedIn() {
        Driver.signedIn(app, StandIns.providerBase)
        runBlocking { app.repository.preloadAllDataSequentially(StandIns.providerBase, "demo", "demo123") { _, _ -> } }
        StandIns.clearRequests()
    }

    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(), saved: Bundle? = null): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).also { screens += it }
            .let { if (saved == null) it.setup() else it.setup(saved) }.get()

    /** Stops the screens, which releases their players, so no retry of theirs outlives the test. */
    @After fun stop() = screens.filterNot { it.get().isDestroyed }.forEach { it.pause().stop() }

    /** Waits in real time, without running the main looper, until [check] holds. */
    private fun await(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "Timed out; requests: ${StandIns.requests}\n${driver.text()}" }
            Thread.sleep(50)
        }
    }

    private fun streamed(id: Int, ext: String = "ts") = "GET ${StandIns.providerBase}/live/demo/demo123/$id.$ext"
    private fun requested(id: Int, ext: String = "ts") = await { streamed(id, ext) in StandIns.requests }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** Runs what the main thread has queued, the licence's answer too; nothing follows its navigation. */
    // Two frames of clock, so lists rebind.
    private fun frame() = repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }

    private fun find(text: String): View {
        return driver.roots().reversed().firstNotNullOfOrNull { root ->
            views(root).lastOrNull { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text) }
        } ?: error("No \"$text\" on screen:\n${driver.text()}")
    }

    /** Clicks what shows [text] (a list row through its list), leaving queued answers queued. */
    private fun press(text: String) {
        val view = find(text)
        val list = generateSequence(view.parent as? View) { it.parent as? View }.firstOrNull { it is ListView } as ListView?
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0)
        else generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        frame()
    }

    private fun category(name: String) = driver.roots().flatMap { views(it) }.filterIsInstance<CatalogAppearance.CategoryRow>()
        .lastOrNull { it.isShown && it.text.toString() == name }
    private fun count(name: String) = category(name)?.contentDescription?.toString()?.substringAfter(", ")

    /** Activities the app has started so far. */
    private val started = mutableListOf<String>()
    private fun started() = started.apply { generateSequence { shadowOf(app).nextStartedActivity }.forEach { add(it.component!!.className) } }

    /**
     * Lets the queued answers in (guide, player, licence) and checks the sign-out a refusal brings.
     * A check still open from an earlier test in this JVM holds new ones back (one at a time), so
     * the sign-out is checked whenever this test's screens asked the licence.
     */
    private fun licenceDecides() {
        val begin = System.currentTimeMillis()
        val prefs = app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val asked = { StandIns.requests.any { it.startsWith("POST https://panel.example/SLIMPLAYER/panel/client-access.php") } }
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            val waited = System.currentTimeMillis() - begin
        } while (prefs.contains("USER") && waited < if (asked()) 15_000 else 2_000)
        if (!asked()) return
        assertFalse("the refusing licence signs out", prefs.contains("USER"))
        assertTrue(LoginActivity::class.java.name in started())
    }

    @Test
    fun liveTvListsCategoriesAndPlaysTheChannelItIsGivenWithItsGuide() {
        signedIn()
        val browse = start(MainActivity::class.java)
        assertEquals(listOf("11", "0", "0"), listOf("All", "Recently viewed", "Favorites").map(::count))
        assertFalse(driver.shows("Adult XXX"))
        press("Sports")
        assertTrue(driver.shows("Football Live"))
        assertFalse(driver.shows("Harbor News 24"))
        // The header's "more" menu runs the hidden top bar's views: messages shows the panel's.
        browse.findViewById<View>(R.id.btn_messages).performClick()
        assertTrue(driver.shows(app.getString(R.string.l10n_notifications)))
        browse.findViewById<View>(R.id.iv_reload).performClick()
        assertTrue(driver.shows(app.getString(R.string.elite_reload_question)))
        licenceDecides()
        screens.last().pause().stop().destroy()

        // Signed in again: PLAY_CHANNEL_ID, as search, history and continue watching send it.
        signedIn()
        val main = start(MainActivity::class.java, Intent().putExtra(MainActivity.PLAY_CHANNEL_ID, 102))
        requested(102)
        await { StandIns.requests.any { "stream_id=102&action=get_short_epg" in it } }
        main.window.decorView.findViewWithTag<View>("live_favorite").performClick()
        assertTrue(FavoriteManager.isFavorite(app, 102))
        licenceDecides()
        val guide = main.findViewById<TextView>(R.id.tv_current_program).text.toString()
        assertEquals("World Report", main.findViewById<ViewGroup>(R.id.epg_bar).findViewById<TextView>(R.id.tv_channel_name).text.toString())
        // The guide comes in base64 and shows decoded: a title of the stand-in's news schedule.
        assertTrue(guide, guide in listOf("Morning Briefing", "World Headlines", "Business Today", "Newsroom Live", "Weather Watch"))
        frame()
        assertEquals(listOf("1", "1"), listOf("Recently viewed", "Favorites").map(::count))
        // The channel's stream plays as the clock runs, with no error panel over the picture.
        val player = main.findViewById<PlayerView>(R.id.player_view)
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); player.player!!.isPlaying }
        assertNull(player.findViewWithTag<View>("playback_error"))
    }

    @Test
    fun fullScreenShowsTheLiveControlsChannelListAndFavouriteThenGoesBack() {
        signedIn()
        val main = start(MainActivity::class.java, Intent().putExtra(MainActivity.PLAY_CHANNEL_ID, 101))
        requested(101)
        val player = main.findViewById<PlayerView>(R.id.player_view)
        main.window.decorView.findViewWithTag<View>("live_fullscreen").performClick()
        assertTrue(driver.shows("1. Harbor News 24"))
        press("Add to favorites")
        assertTrue(FavoriteManager.isFavorite(app, 101))
        find("Remove from favorites")
        press("Channel list")
        press("Kids")
        assertTrue(driver.shows("Little Explorers"))
        ShadowDialog.getLatestDialog().onBackPressed()
        frame()
        assertTrue(player.parent.parent === main.findViewById<View>(R.id.player_container))
        licenceDecides()
    }

    @Test
    fun tvPlayerPlaysItsChannelWithTheLiveControls() {
        signedIn()
        // As the sports screen sends it.
        val tv = start(TvPlayerActivity::class.java, Intent().putExtra("STREAM_ID", 103).putExtra("CHANNEL_NAME", "Sport Arena 1"))
        requested(103)
        assertTrue(driver.shows("1. Sport Arena 1"))
        press("Add to favorites")
        assertTrue(FavoriteManager.isFavorite(app, 103))
        // The volume keys change the level while the controls are hidden; shown again, a step starts from it.
        tv.window.decorView.findViewWithTag<View>("elite_live_transport").performClick()
        val audio = tv.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        tv.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
        find("Volume").dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        val player = views(tv.window.decorView).filterIsInstance<PlayerView>().single()
        press("Full screen")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, player.resizeMode)
        press("Channel list")
        assertTrue(driver.shows("Football Live"))
        licenceDecides()
    }

    @Test
    fun multiScreenPlaysItsChannelsWithOneVoiceAndNoAdultChannel() {
        signedIn()
        // The screens come back as the activity saved them: World Report, and an adult channel.
        val saved = Bundle().apply { putInt("channel_0", 102); putInt("channel_1", 112); putInt("active_audio", 1) }
        start(MultiScreenActivity::class.java, saved = saved)
        requested(102)
        assertTrue(driver.shows("World Report"))
        assertEquals(listOf("Audio off", "Audio on"), driver.text().lines().filter { it.startsWith("Audio") })
        press("Audio off")
        assertEquals(listOf("Audio on", "Audio off"), driver.text().lines().filter { it.startsWith("Audio") })
        licenceDecides()
        assertFalse(StandIns.requests.any { "/112." in it })
    }

    @Test
    fun streamUrlsTakeTheLiveFormat() {
        assertEquals("http://h:8080/live/u/p/7.ts", StreamUrls.build(" http://h:8080/ ", "live", "u", "p", "7", "ts"))
        assertEquals("http://h:8080/live/u/p/7.m3u8", StreamUrls.build("http://h:8080", "live", "u", "p", "7", ".m3u8"))
        assertEquals("", StreamUrls.build("not a server", "live", "u", "p", "7", "ts"))
        assertEquals("ts", EliteLibrary.liveFormat(app))
        app.getSharedPreferences("elite_settings", Context.MODE_PRIVATE).edit().putString("live_format", "m3u8").apply()
        assertEquals("m3u8", EliteLibrary.liveFormat(app))
    }

    @Test
    fun categoriesFollowHiddenSearchAndFavourites() {
        signedIn()
        app.getSharedPreferences("elite_settings", Context.MODE_PRIVATE).edit().putStringSet("hidden_live", setOf("5")).apply()
        val main = start(MainActivity::class.java)
        assertFalse(driver.shows("Documentaries"))
        assertEquals(listOf("9", "0", "0", "3"), listOf("All", "Recently viewed", "Favorites", "Sports").map(::count))
        (find("World Report").parent as View).findViewById<View>(R.id.iv_favorite).performClick()
        frame()
        assertEquals("1", count("Favorites"))
        category("Favorites")!!.performClick()
        frame()
        assertTrue(driver.shows("World Report"))
        assertFalse(driver.shows("Harbor News 24"))
        press("Remove from favorites")
        assertFalse(FavoriteManager.isFavorite(app, 102))
        assertFalse(driver.shows("World Report"))
        assertEquals("0", count("Favorites"))
        main.window.decorView.findViewWithTag<EditText>("category_search").setText("spo")
        frame()
        assertTrue(driver.shows("Sports"))
        assertFalse(driver.shows("News"))
        licenceDecides()
    }
}
