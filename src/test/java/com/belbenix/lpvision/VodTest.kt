package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StandIns

/**
 * Movies, series, the player, search, history and the full synopsis. Each screen is opened with
 * the intent the app sends for it, behind the licence: its resume asks client-access.php, whose
 * refusal signs the session out once the main looper handles it, so each test ends there. The
 * tests that play titles (real media from the provider stand-in) keep that endpoint silent
 * instead, so the session stays while they play.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
class VodTest {
    private val driver = Driver()
    private val app = driver.app
    private val sent = mutableListOf<Intent>()

    /** The session LoginActivity.enter writes and the catalogue SplashActivity loads for it. */
    private fun signedIn(tv: Boolean = false) {
        Driver.signedIn(app, StandIns.providerBase, tv = tv)
        runBlocking { app.repository.preloadAllDataSequentially(StandIns.providerBase, "demo", "demo123") { _, _ -> } }
        StandIns.clearRequests()
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(type, Intent(intent).setClass(app, type)).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The last intent the app started for [type]. */
    private fun sent(type: Class<*>): Intent? {
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { sent += it }
        return sent.lastOrNull { it.component?.className == type.name }
    }

    /** Runs the main looper while answers arrive, until [check] holds. */
    private fun until(seconds: Int = 15, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // The clock moves on too, as ExoPlayer's playback loop is timed by it.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (check()) return
            check(System.currentTimeMillis() < end) { "Timed out; requests: ${StandIns.requests}\nscreen:\n${driver.text()}" }
            Thread.sleep(50)
        }
    }

    private fun asked(part: String) = StandIns.requests.any { part in it }

    /** The refusing licence signs the session out and sends the user to sign-in. */
    private fun signsOut() {
        until { sent.any { it.component?.className.orEmpty().endsWith("LoginActivity") } || sent(LoginActivity::class.java) != null }
        assertNull(app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).getString("USER", null))
    }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** Clicks what shows [text] in the topmost window, without running the main looper. */
    private fun press(text: String) {
        val view = driver.roots().reversed().firstNotNullOfOrNull { root ->
            views(root).lastOrNull { it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text) }
        } ?: error("No \"$text\" on screen:\n${driver.text()}")
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // A user's pace: LocalizedActivity drops a second launch within 750 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800))
    }

    /** Types into the PIN dialog and presses OK. */
    private fun pin(value: String) {
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(value)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun Activity.shows(text: String) = views(window.decorView).any { it.isShown && (it as? TextView)?.text?.contains(text) == true }

    private fun titles(activity: Activity, list: Int) = views(activity.findViewById<RecyclerView>(list))
        .filter { it.id == R.id.tv_name }.map { (it as TextView).text.toString() }.toList()

    @Test
    fun moviesShowCategoriesWithCountsSortAndAskThePinForAdults() {
        signedIn()
        // A category the server has emptied since the catalogue loaded.
        DataHolder.vodCategories = DataHolder.vodCategories + Category("16", "Documentaries")
        app.getSharedPreferences("elite_settings", Context.MODE_PRIVATE).edit().putStringSet("hidden_movies", setOf("14")).apply()
        app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).edit().putString("ADULT_PASS", "4321").apply()
        // What the home screen's Movies tile sends.
        val movies = open(MovieCategoryActivity::class.java)
        // All leaves out the adult category; the hidden Drama category is gone.
        for (row in listOf("All, 7", "Favorites, 0", "Action, 3", "Comedy, 2", "Kids Movies, 2", "Adult XXX, 1")) assertTrue(row, driver.shows(row.substringBefore(",")) && views(movies.window.decorView).any { it.contentDescription == row })
        assertFalse(driver.shows("Drama"))
        // Newest first; the adult title stays out of All.
        assertEquals(listOf("Robot Friends", "Laugh Lines", "Night Runner", "Little Dragon's Journey", "The Last Harbor", "The Wedding Mix-Up", "Iron Valley"), titles(movies, R.id.rv_movie_list))
        assertTrue(driver.text(), driver.shows("All (7)"))
        press("Recently added")
        assertEquals("Iron Valley", titles(movies, R.id.rv_movie_list).first())
        press("Oldest first")
        press("Action, 3")
        until { titles(movies, R.id.rv_movie_list) == listOf("Night Runner", "The Last Harbor", "Iron Valley") }

        // A poster opens its details with what they need.
        press("The Last Harbor")
        val details = sent(MovieDetailsActivity::class.java)!!
        assertEquals(2001, details.getIntExtra("STREAM_ID", -1))
        assertEquals("mp4" to "11", details.getStringExtra("CONTAINER") to details.getStringExtra("CATEGORY_ID"))
        assertEquals("7.4", details.getStringExtra("MOVIE_RATING"))
        // It shows as empty, not with the films of other categories.
        press("Documentaries")
        until { asked("category_id=16") && driver.shows("No movies found.") }
        assertEquals(emptyList<String>(), titles(movies, R.id.rv_movie_list))

        // The adult category asks for the PIN from APP_PREFS; a wrong one closes the screen.
        press("Adult XXX, 1")
        pin("4321")
        until { titles(movies, R.id.rv_movie_list) == listOf("After Hours") }
        press("Comedy, 2")
        press("Adult XXX, 1")
        pin("0000")
        assertTrue(movies.isFinishing)
        signsOut()
    }

    @Test
    fun movieDetailsShowTheInfoPlayResumeEndWatchedAndKeepTheFavourite() {
        signedIn()
        StandIns.licenceSilent = true
        val details = Intent(app, MovieDetailsActivity::class.java).putExtra("STREAM_ID", 2001).putExtra("MOVIE_NAME", "The Last Harbor")
            .putExtra("CONTAINER", "mp4").putExtra("CATEGORY_ID", "11").putExtra("MOVIE_RATING", "7.4")
        driver.open(details).until { shows("Mara Lindqvist") }
        assertTrue(asked("action=get_vod_info&vod_id=2001"))
        assertTrue(driver.text(), driver.shows("A retired harbor pilot is pulled back"))
        assertEquals(listOf(2001), HistoryManager.getHistory(app).map { it.id })

        // Tapping the picture plays the movie's own file in place; it plays on in full screen.
        var view = driver.current.findViewById<PlayerView>(R.id.mini_player_view)
        driver.clickId(R.id.card_player).until { view.player?.isPlaying == true }
        assertTrue(asked("GET ${StandIns.providerBase}/movie/demo/demo123/2001.mp4"))
        driver.click("Full screen")
        assertTrue(view.rootView !== driver.current.window.decorView && view.useController)
        driver.until(60) { view.player!!.currentPosition >= 12_000 }.back()
        assertTrue(view.rootView === driver.current.window.decorView && view.player!!.isPlaying)
        assertFalse(driver.shows("Playback unavailable"))

        // Left part-way, it keeps its position; opened again, it offers to resume from there.
        val key = PlaybackProgressStore.vodKey(2001)
        driver.back()
        val saved = PlaybackProgressStore.getMs(app, key)
        assertTrue("$saved", saved >= 12_000)
        driver.open(details)
        view = driver.current.findViewById(R.id.mini_player_view)
        driver.clickId(R.id.card_player).until { shows("Resume playback?") }
        assertFalse(view.player!!.playWhenReady)
        driver.click("Continue").until { view.player!!.isPlaying }
        assertTrue(view.player!!.currentPosition >= saved)
        driver.back().open(details).clickId(R.id.card_player).until { shows("Resume playback?") }
        view = driver.current.findViewById(R.id.mini_player_view)
        driver.click("Start over").until { view.player!!.isPlaying }
        assertTrue(view.player!!.currentPosition < 5_000 && PlaybackProgressStore.getMs(app, key) == 0L)

        // Played to its end (the user skips near it), the movie counts as watched.
        view.player!!.seekTo(view.player!!.duration - 3_000)
        driver.until { view.player!!.playbackState == Player.STATE_ENDED }
        assertTrue(PlaybackProgressStore.watched(app, key))

        driver.click("Favorites")
        assertTrue(HistoryManager.isFavorite(app, 2001, ContentType.VOD))

        // Suggestions are a random pick from the loaded catalogue, never adult, and may hold the open film;
        // another one reloads this screen with that film.
        val movie = driver.current
        driver.until { titles(movie, R.id.rv_suggested).isNotEmpty() }
        val suggested = titles(movie, R.id.rv_suggested)
        assertFalse("After Hours" in suggested)
        val other = suggested.first { it != "The Last Harbor" }
        press(other)
        assertEquals(other, movie.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals(listOf(other, "The Last Harbor"), HistoryManager.getHistory(app).map { it.name })
    }

    @Test
    fun seriesCategoriesListTheCatalogueAndOpenDetails() {
        signedIn()
        val series = open(SeriesCategoryActivity::class.java)
        assertTrue(views(series.window.decorView).any { it.contentDescription == "All, 3" })
        assertTrue(views(series.window.decorView).any { it.contentDescription == "Recently viewed, 0" })
        press("Harbor Lights")
        val intent = sent(SeriesDetailsActivity::class.java)!!
        assertEquals(301 to "21", intent.getIntExtra("SERIES_ID", -1) to intent.getStringExtra("CATEGORY_ID"))
        signsOut()
    }

    @Test
    fun seriesDetailsPlayEpisodesInOrderWithTheNextEpisode() {
        signedIn()
        StandIns.licenceSilent = true
        val details = open(SeriesDetailsActivity::class.java, Intent().putExtra("SERIES_ID", 302)
            .putExtra("SERIES_NAME", "Office Hours").putExtra("CATEGORY_ID", "22"))
        until { driver.shows("S2 - E6") }
        assertTrue(asked("action=get_series_info&series_id=302"))
        assertTrue(driver.text(), driver.shows("1-6") && driver.shows("Dev Shah, Tess Moore"))
        val view = details.findViewById<PlayerView>(R.id.mini_player_view)
        details.findViewById<RecyclerView>(R.id.rv_episodes).getChildAt(0).performClick()
        until { asked("GET ${StandIns.providerBase}/series/demo/demo123/302101.mp4") && view.player!!.isPlaying }
        // At its end (the user skips near it) the episode counts as watched and the prompt plays the next.
        view.player!!.seekTo(view.player!!.duration - 3_000)
        until { driver.shows("The next episode starts in") }
        assertTrue(PlaybackProgressStore.watched(app, PlaybackProgressStore.seriesEpisodeKey(302, "302101")))
        press("Next episode")
        until { asked("/series/demo/demo123/302102.mp4") && view.player!!.isPlaying }
        // The next episode follows season order: the button, and the full screen's own button.
        press("Full screen")
        press("Next episode")
        until { asked("/series/demo/demo123/302103.mp4") }
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        press("Next episode")
        until { asked("/series/demo/demo123/302201.mp4") }
        assertEquals(listOf("302101", "302102", "302103", "302201", "302202", "302203"), details.episodesInPlaybackOrder().map { it.id })
        press("Favorites")
        assertTrue(HistoryManager.isFavorite(app, 302, ContentType.SERIES))
    }

    @Test
    fun aSuggestedSeriesReplacesTheEpisodesAndAnEpisodeLoadsAgainAfterALeave() {
        signedIn()
        StandIns.licenceSilent = true
        // Without a category the suggestions come from every series.
        val screen = Robolectric.buildActivity(SeriesDetailsActivity::class.java, Intent(app, SeriesDetailsActivity::class.java)
            .putExtra("SERIES_ID", 302).putExtra("SERIES_NAME", "Office Hours")).setup()
        val details = screen.get()
        until { driver.shows("S2 - E6") && "Harbor Lights" in titles(details, R.id.rv_suggested) }
        // The tap drops the old series' episodes at once, before the new series' info arrives.
        val suggestion = views(details.findViewById(R.id.rv_suggested)).first { it.id == R.id.tv_name && (it as TextView).text == "Harbor Lights" }
        generateSequence(suggestion) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        assertEquals(0, details.rvEpisodes.adapter!!.itemCount)
        until { details.episodesInPlaybackOrder().firstOrNull()?.id == "301101" }
        details.rvEpisodes.getChildAt(0).performClick()
        val view = details.findViewById<PlayerView>(R.id.mini_player_view)
        until { asked("/series/demo/demo123/301101.mkv") && view.player!!.isPlaying }
        // Back from another screen, the episode is loaded again, paused where it was.
        StandIns.clearRequests()
        screen.pause().stop().restart().resume()
        until { asked("/series/demo/demo123/301101.mkv") && view.player!!.playbackState == Player.STATE_READY }
    }

    @Test
    fun playerPlaysItsUrlKeepsItsProgressResumesAndStepsToTheNextEpisode() {
        signedIn()
        StandIns.licenceSilent = true
        val refs = """[{"id":"302101","ext":"mp4"},{"id":"302102","ext":"mp4"}]"""
        val url = StreamUrls.build(StandIns.providerBase + "/", "series", "demo", "demo123", "302101", "mp4")
        val intent = Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_VIDEO_URL, url)
            .putExtra(PlayerActivity.EXTRA_SERIES_ID, 302).putExtra(PlayerActivity.EXTRA_EPISODE_ID, "302101")
            .putExtra(PlayerActivity.EXTRA_SERIES_EPISODES_JSON, refs)
        var exo = driver.open(intent).current.findViewById<PlayerView>(R.id.player_view).player!!
        driver.until { exo.isPlaying }
        assertTrue(asked("GET ${StandIns.providerBase}/series/demo/demo123/302101.mp4"))
        // Left part-way, it keeps its position; opened again, it waits paused for the resume choice.
        driver.until(60) { exo.currentPosition >= 12_000 }.back()
        val saved = PlaybackProgressStore.getMs(app, PlaybackProgressStore.seriesEpisodeKey(302, "302101"))
        assertTrue("$saved", saved >= 12_000)
        exo = driver.open(intent).current.findViewById<PlayerView>(R.id.player_view).player!!
        assertFalse(exo.playWhenReady)
        driver.until { shows("Resume playback?") }.click("Continue").until { exo.isPlaying }
        assertTrue(exo.currentPosition >= saved)
        // At the episode's end the prompt plays the next one; the last episode has no next.
        exo.seekTo(exo.duration - 3_000)
        driver.until { shows("The next episode starts in") }.click("Next episode")
            .until { asked("GET ${StandIns.providerBase}/series/demo/demo123/302102.mp4") && exo.isPlaying }
        assertFalse(driver.current.findViewById<View>(R.id.btn_next_episode).isShown)
    }

    @Test
    fun searchFindsEveryTypeOrTheFilteredOneAndOpensResults() {
        signedIn()
        val search = open(SearchActivity::class.java)
        search.findViewById<EditText>(R.id.et_search).setText("harbor")
        idle()
        // Adult titles never show; each type has its header.
        assertTrue(driver.text(), driver.shows("3 results") && driver.shows("Harbor News 24") && driver.shows("The Last Harbor"))
        search.findViewById<EditText>(R.id.et_search).setText("after hours")
        idle()
        assertTrue(driver.text(), driver.shows("0 results"))
        search.findViewById<EditText>(R.id.et_search).setText("harbor")
        idle()
        press("The Last Harbor")
        assertEquals("mp4", sent(MovieDetailsActivity::class.java)!!.getStringExtra("CONTAINER"))
        search.findViewById<RecyclerView>(R.id.rv_search_results).scrollToPosition(5)
        idle()
        assertTrue(driver.text(), driver.shows("Series") && driver.shows("Harbor Lights"))
        press("Harbor Lights")
        assertEquals(301, sent(SeriesDetailsActivity::class.java)!!.getIntExtra("SERIES_ID", -1))

        signsOut()
    }

    @Test
    fun searchOnTvTypesWithTheOnScreenKeysWithinTheSeriesFilter() {
        signedIn(tv = true)
        // What the series screen's search button sends.
        val search = open(SearchActivity::class.java, Intent().putExtra("search_filter", "series"))
        search.findViewById<View>(R.id.et_search).performClick()
        for (key in listOf("P", "I", "X", "Space", "Delete")) press(key)
        assertEquals("PIX", search.findViewById<EditText>(R.id.et_search).text.toString())
        assertTrue(driver.text(), driver.shows("1 result") && driver.shows("Pixel Pals"))
        for (key in listOf("Clear", "H", "A", "R", "B", "O", "R")) press(key)
        assertTrue(driver.text(), driver.shows("1 result") && driver.shows("Harbor Lights") && !driver.shows("Harbor News 24"))
        press("123")
        assertTrue(driver.shows("-") && !driver.shows("Q"))
        signsOut()
    }

    @Test
    fun historyAndFavouritesListWhatWasOpenedAndHistoryClears() {
        signedIn()
        HistoryManager.addToHistory(app, HistoryItem(2001, "The Last Harbor", null, ContentType.VOD, container = "mp4", categoryId = "11"))
        HistoryManager.addToHistory(app, HistoryItem(301, "Harbor Lights", null, ContentType.SERIES, categoryId = "21"))
        HistoryManager.toggleFavorite(app, HistoryItem(302, "Office Hours", null, ContentType.SERIES))
        val history = open(HistoryActivity::class.java)
        assertTrue(driver.text(), driver.shows("Total: 2") && driver.shows("The Last Harbor") && driver.shows("Harbor Lights"))
        press("The Last Harbor")
        assertEquals(2001, sent(MovieDetailsActivity::class.java)!!.getIntExtra("STREAM_ID", -1))
        press("My favorites")
        assertTrue(driver.text(), driver.shows("Total: 1") && driver.shows("Office Hours") && !driver.shows("Harbor Lights"))
        press("Clear")
        assertEquals(2, HistoryManager.getHistory(app).size)
        press("History")
        press("Clear")
        assertTrue(driver.text(), driver.shows("Total: 0") && HistoryManager.getHistory(app).isEmpty())
        history.finish()

        // The home screen's My list: favourites with their own search.
        val list = open(HistoryActivity::class.java, Intent().putExtra("SHOW_FAVORITES", true))
        assertTrue(list.shows("Office Hours"))
        views(list.window.decorView).first { it.tag == "category_search" }.let { (it as EditText).setText("zzz") }
        idle()
        assertTrue(list.shows("No results") && !list.shows("Office Hours"))
        signsOut()
    }

    @Test
    fun seriesSynopsisOpensInFull() {
        signedIn()
        val details = open(SeriesDetailsActivity::class.java, Intent().putExtra("SERIES_ID", 301).putExtra("SERIES_NAME", "Harbor Lights"))
        until { driver.shows("Series · 2018-09-01") }
        details.findViewById<View>(R.id.tv_synopsis).performClick()
        val screen = open(SynopsisFullActivity::class.java, sent(SynopsisFullActivity::class.java)!!)
        assertEquals(listOf("Harbor Lights", "Series · 2018-09-01", "A lighthouse keeper's disappearance unsettles a small fishing town."),
            listOf(R.id.tv_full_title, R.id.tv_full_meta, R.id.tv_full_synopsis).map { screen.findViewById<TextView>(it).text.toString() })
        press("Back")
        assertTrue(screen.isFinishing)
    }

    @Test
    fun categoryMatchingAndAdultNames() {
        val cats = listOf(Category(" 11 ", "Action"), Category("12", "Todos os filmes"), Category("11", "Action again"))
        assertEquals("11", MovieCategories.id(" 11 ", cats))
        // The catch-all by id, by an all-style name, or by a known id whose name is all-style.
        assertEquals(listOf("0", "0", "0", "0"), listOf(MovieCategories.id("-1", cats), MovieCategories.id("all", cats),
            MovieCategories.id("99", cats, "All Movies"), MovieCategories.id("12", cats)))
        assertEquals(listOf("0" to "All", "11" to "Action"), MovieCategories.sidebar(cats).map { it.categoryId to it.categoryName })
        assertTrue(CategoryNameUtils.isAdultCategoryName("Adult XXX") && CategoryNameUtils.isAdultCategoryName("Adults"))
        assertFalse(CategoryNameUtils.isAdultCategoryName("Kids Movies"))
    }

    @Test
    fun progressKeysWatchedThresholdAndKeyboardCharacters() {
        Driver.signedIn(app, "http://provider.example/")
        assertEquals("vod_7" to "series_3_301101", PlaybackProgressStore.vodKey(7) to PlaybackProgressStore.seriesEpisodeKey(3, " 301101 "))
        // Under 5 s is not saved; the last 5% (at most 45 s) of a movie marks it watched.
        PlaybackProgressStore.saveMs(app, "vod_7", 4_000L, 600_000L)
        assertEquals(0L, PlaybackProgressStore.getMs(app, "vod_7"))
        PlaybackProgressStore.saveMs(app, "vod_7", 569_000L, 600_000L)
        assertEquals(569_000L, PlaybackProgressStore.getMs(app, "vod_7"))
        PlaybackProgressStore.saveMs(app, "vod_7", 571_000L, 600_000L)
        assertTrue(PlaybackProgressStore.watched(app, "vod_7") && PlaybackProgressStore.getMs(app, "vod_7") == 0L)
        // Episodes keep their position; 10 s makes the series resumable at that episode.
        PlaybackProgressStore.saveMs(app, "series_3_301102", 599_000L, 600_000L)
        PlaybackProgressStore.saveMs(app, "series_3_301101", 9_000L, 600_000L)
        assertEquals("301102", PlaybackProgressStore.continueEpisode(app, 3))
        PlaybackProgressStore.queueNext(app, 3, "301103")
        assertEquals("301103", PlaybackProgressStore.continueEpisode(app, 3))
        // Progress belongs to the account: another user sees none.
        Driver.signedIn(app, "http://provider.example", user = "family")
        assertEquals(0L, PlaybackProgressStore.getMs(app, "series_3_301102"))
        // The TV keys: letters and digits, plus the accented letters in Portuguese.
        assertEquals(36, LanguagePolicy.keyboardCharacters("en").length)
        assertTrue(LanguagePolicy.keyboardCharacters("pt-BR").endsWith("ÁÀÂÃÇÉÊÍÓÔÕÚ"))
    }
}
