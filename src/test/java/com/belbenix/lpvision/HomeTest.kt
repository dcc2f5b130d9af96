package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StandIns
import java.time.Duration

/**
 * The home dashboard, reached behind the licence through the splash's catalogue load. Home's
 * resume asks the licence, whose refusal signs the session out as soon as the main looper handles
 * it; so each test acts on a screen before the looper runs again (as a user clicking before the
 * panel answers), then sees the sign-out through. The continue-watching tests play titles first,
 * with the licence endpoint silent so that the session stays.
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val driver = Driver()
    private val app = driver.app
    private val movie = HistoryItem(2001, "The Last Harbor", null, ContentType.VOD, container = "mp4", categoryId = "11")

    /** Launches the app signed in and returns Home as the splash starts it, after the catalogue. */
    private fun home(tv: Boolean = false, before: () -> Unit = {}): ActivityController<Activity> {
        Driver.signedIn(app, StandIns.providerBase, tv = tv)
        StandIns.clearRequests()
        before()
        driver.launch().until(20) { current is SplashActivity }
        return build(started(40) { it.component!!.className.endsWith("HomeActivity") })
    }

    /** Creates and resumes the screen [intent] names; visible() would run the looper. */
    @Suppress("UNCHECKED_CAST")
    private fun build(intent: Intent) = Robolectric.buildActivity(
        Class.forName(intent.component!!.className) as Class<Activity>, intent
    ).create().start().postCreate(null).resume().postResume()

    /** Runs the looper until the app starts an activity that [match]es, and returns its intent. */
    private fun started(seconds: Int = 5, match: (Intent) -> Boolean): Intent {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(app).nextStartedActivity?.let { if (match(it)) return it }
            check(System.currentTimeMillis() < end) { "Nothing matching started" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Clicks the view tagged [tag] (HomeScreen tags each action) and returns what it started. */
    private fun tap(activity: Activity, tag: String): Intent? {
        activity.window.decorView.findViewWithTag<View>(tag)!!.performClick()
        return shadowOf(app).nextStartedActivity
    }

    /** Clicks what shows [text] in the topmost window (dialogs), without running the looper. */
    private fun press(text: String) {
        fun find(view: View): View? = (view as? ViewGroup)?.let { group ->
            (group.childCount - 1 downTo 0).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        } ?: view.takeIf { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }
        var view = find(driver.roots().last())!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /** The visible texts under [view]; the window itself is not shown yet (see [build]). */
    private fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList() else (view as? ViewGroup)?.let { group ->
        (0 until group.childCount).flatMap { texts(group.getChildAt(it)) }
    } ?: listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() })

    /** As after Back from the screen an action opened: Home resumes, ready to open the next. */
    private fun ActivityController<Activity>.back() = pause().stop().restart().resume()

    private fun session() = app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)

    /** The licence refuses: the app drops the session and sends the user to sign-in. */
    private fun signedOut() {
        started(20) { it.component!!.className.endsWith("LoginActivity") }
        assertNull(session().getString("USER", null))
        assertTrue(StandIns.requests.any { it.startsWith("POST https://panel.example/SLIMPLAYER/panel/client-access.php") })
    }

    /**
     * Behind the licence with its endpoint silent, Home through the splash; then a film and an
     * episode played from their details and left part-way, 12 s in.
     */
    private fun watching(tv: Boolean = false, before: () -> Unit = {}) {
        Driver.signedIn(app, StandIns.providerBase, tv = tv)
        StandIns.licenceSilent = true
        before()
        driver.launch().until(40) { current is HomeActivity }
        driver.open(Intent(app, MovieDetailsActivity::class.java).putExtra("STREAM_ID", 2001).putExtra("MOVIE_NAME", "The Last Harbor")
            .putExtra("CONTAINER", "mp4").putExtra("CATEGORY_ID", "11")).clickId(R.id.card_player)
        leavePartWay()
        driver.open(Intent(app, SeriesDetailsActivity::class.java).putExtra("SERIES_ID", 301).putExtra("SERIES_NAME", "Harbor Lights")
            .putExtra("CATEGORY_ID", "21")).until { shows("S2 - E5") }
        // Its second episode, S1E2.
        driver.current.findViewById<RecyclerView>(R.id.rv_episodes).getChildAt(1).performClick()
        leavePartWay()
    }

    private fun leavePartWay() {
        val view = driver.current.findViewById<PlayerView>(R.id.mini_player_view)
        driver.until(60) { (view.player?.currentPosition ?: 0) >= 12_000 }.back()
    }

    private fun resumeAt(key: String) = "Resume at " + PlaybackProgressStore.formatResumeLabel(PlaybackProgressStore.getMs(app, key))

    /** The title opened from a continue card: its details load it paused and resume it from [key]'s position. */
    private fun resumes(key: String) {
        val saved = PlaybackProgressStore.getMs(app, key)
        assertTrue("$saved", saved >= 12_000)
        val player = driver.until { shows("Resume playback?") }.current.findViewById<PlayerView>(R.id.mini_player_view).player!!
        driver.click("Continue").until { player.isPlaying }
        assertTrue(player.currentPosition >= saved)
    }

    @Test
    fun eachActionOfHomeOpensItsScreen() {
        val home = home()
        assertTrue(texts(home.get().window.decorView).containsAll(listOf("Live TV", "Movies", "Series", "demo")))
        val targets = listOf(
            "live" to MainActivity::class.java,
            "epg" to MainActivity::class.java,
            "browse:movies" to MovieCategoryActivity::class.java,
            "browse:series" to SeriesCategoryActivity::class.java,
            "search" to SearchActivity::class.java,
            "my_list" to HistoryActivity::class.java,
            "settings" to SettingsActivity::class.java,
            "multi_screen" to MultiScreenActivity::class.java,
        )
        for ((action, screen) in targets) {
            val intent = tap(home.get(), "action_$action")
            assertEquals(action, screen.name, intent?.component?.className)
            assertEquals(action, action == "my_list", intent!!.getBooleanExtra("SHOW_FAVORITES", false))
            home.back()
        }
        signedOut()
    }

    @Test
    fun catchUpShowsItsDialogAndTheAccountPanelSignsOut() {
        val home = home()
        tap(home.get(), "action_catch_up")
        assertTrue(driver.shows(app.getString(R.string.elite_no_catch_up)))
        press(app.getString(R.string.l10n_back))
        assertFalse(driver.shows(app.getString(R.string.elite_no_catch_up)))
        // The avatar and the welcome card open the same playlists panel, naming the account.
        for (action in listOf("profile", "account")) {
            tap(home.get(), "action_$action")
            assertTrue(driver.shows("Playlists") && driver.shows("demo"))
            if (action == "profile") press(app.getString(R.string.l10n_back))
        }
        press(app.getString(R.string.elite_sign_out))
        press(app.getString(R.string.elite_yes))
        val login = started { true }
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(session().getString("USER", null))
        // The licence answer still in flight finds the session gone and is dropped; it is let land
        // so that no check stays pending for the next test.
        driver.until { StandIns.requests.any { "client-access.php" in it } }.settle(1500)
    }

    @Test
    fun notificationsShowThePanelMessageAndMarkItRead() {
        val home = home()
        val message = DataHolder.globalMessage!!
        assertTrue(StandIns.requests.any { it.endsWith("api.php?action=get_config") })
        assertTrue(NotificationReadStore.isUnread(app))
        tap(home.get(), "action_notifications")
        assertTrue(driver.shows(app.getString(R.string.l10n_notifications)) && driver.shows(message))
        // Read by its trimmed text; another message is unread, a blank one never is.
        assertFalse(NotificationReadStore.isUnread(app))
        assertFalse(NotificationReadStore.isUnread(app, "  $message\n"))
        assertTrue(NotificationReadStore.isUnread(app, "A new message"))
        NotificationReadStore.markRead(app, " ")
        assertFalse(NotificationReadStore.isUnread(app, " "))
        assertFalse(NotificationReadStore.isUnread(app))
        signedOut()
    }

    @Test
    fun continueCardsOnHomeResumeTheirTitles() {
        watching()
        val film = PlaybackProgressStore.vodKey(2001)
        val episode = PlaybackProgressStore.seriesEpisodeKey(301, "301102")
        assertTrue(driver.current is HomeActivity)
        for (shown in listOf("The Last Harbor", resumeAt(film), "Harbor Lights", resumeAt(episode))) assertTrue(driver.text(), driver.shows(shown))
        driver.click("The Last Harbor")
        assertEquals(2001, driver.current.intent.getIntExtra("STREAM_ID", -1))
        assertEquals("mp4" to "11", driver.current.intent.getStringExtra("CONTAINER") to driver.current.intent.getStringExtra("CATEGORY_ID"))
        resumes(film)
        driver.back().click("Harbor Lights")
        assertEquals(301, driver.current.intent.getIntExtra("SERIES_ID", -1))
        assertEquals("301102", driver.current.intent.getStringExtra("CONTINUE_EPISODE_ID"))
        resumes(episode)
    }

    @Test
    @Config(qualifiers = "land")
    fun tvHomeOpensContinueWatchingThatResumesAndRemoves() {
        watching(tv = true) {
            // Under 10 s and finished titles are not continued.
            HistoryManager.addToHistory(app, movie.copy(id = 2002, name = "Night Runner"))
            PlaybackProgressStore.saveMs(app, PlaybackProgressStore.vodKey(2002), 7_000)
            HistoryManager.addToHistory(app, movie.copy(id = 2003, name = "Finished"))
            PlaybackProgressStore.saveMs(app, PlaybackProgressStore.vodKey(2003), 6_700_000, 6_720_000)
        }
        assertTrue(driver.current is TvHomeActivity)
        val screen = driver.click(app.getString(R.string.l10n_continue_watching)).current
        assertTrue(screen is ContinueWatchingActivity)
        val view = screen.window.decorView
        assertEquals(listOf("Harbor Lights", resumeAt(PlaybackProgressStore.seriesEpisodeKey(301, "301102")), "Remove",
            "The Last Harbor", resumeAt(PlaybackProgressStore.vodKey(2001)), "Remove"), texts(view).drop(1))
        driver.click("The Last Harbor")
        resumes(PlaybackProgressStore.vodKey(2001))
        driver.back()
        for (row in listOf("continue_SERIES_301", "continue_VOD_2001")) {
            val remove = view.findViewWithTag<ViewGroup>(row)
            remove.getChildAt(remove.childCount - 1).performClick()
            assertNull(view.findViewWithTag(row))
        }
        assertTrue(PlaybackProgressStore.continuing(app).isEmpty())
        assertEquals(listOf(app.getString(R.string.l10n_continue_watching), app.getString(R.string.l10n_cw_empty)), texts(view))
    }
}
