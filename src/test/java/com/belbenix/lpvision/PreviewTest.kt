/*
 * Robolectric tests, rendering with native graphics, that open the login, theme and screens
 * preview activities through one Driver and check what each shows. Each test opens several
 * previews in turn: `open` finishes the screen the Driver shows, lets it settle, then starts the
 * next activity with an intent built from the given extras. The tests then take named shots, check
 * the orientation each preview requests, and click through its actions.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest {
    /**
     * Lazy, so the Driver is only built when a test first opens a preview.
     */
    private val driver by lazy { Driver() }

    /** Opens [type] as Android starts it with [extras], in place of the preview shown before. */
    private fun open(type: Class<*>, vararg extras: Pair<String, Any>): Driver {
        // On the first open there may be no screen to finish; runCatching ignores whatever that
        // call throws, so the first and later opens take the same path.
        runCatching { driver.current.finish() }
        return driver.settle(100).open(Intent(driver.app, type).apply {
            // Booleans stay booleans so the activity can read them as flags; every other value
            // goes in as its string, so "screen" to "movies" arrives as "movies".
            extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else putExtra(key, value.toString()) }
        })
    }

    @Test
    fun loginPreviewShowsTheScreenItsExtrasAskFor() {
        val playlists = open(LoginPreviewActivity::class.java, "registration" to true, "portrait" to true)
        playlists.shot("preview_login_playlists")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, playlists.current.requestedOrientation)
        assertTrue(playlists.shows("Playlists") && playlists.shows("Current playlist"))
        playlists.click("Demo")
        assertTrue((playlists.current as LoginPreviewActivity).selected)

        val empty = open(LoginPreviewActivity::class.java, "registration" to true, "empty" to true)
        assertTrue(empty.shows("No playlists on this device yet.") && !empty.shows("Current playlist"))
        // Its secondary action leads to the sign-in form.
        empty.click("Sign in with username")
        assertTrue(empty.shows("Username") && !empty.shows("Private server (optional)"))

        // Without "portrait" the preview asks for landscape, as the next assertion checks.
        val private = open(LoginPreviewActivity::class.java, "privateDns" to true)
        private.shot("preview_login_private")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, private.current.requestedOrientation)
        assertTrue(private.shows("Private server (optional)"))
    }

    @Test
    fun themePreviewShowsTheHomeScreenAndItsActions() {
        val home = open(ThemePreviewActivity::class.java, "portrait" to true)
        home.shot("preview_theme")
        assertTrue(home.shows("Live TV") && home.shows("MULTI-SCREEN"))
        // MY LIST opens the history screen asked to show favourites rather than history.
        home.click("MY LIST").until { current is HistoryActivity }
        assertTrue(home.current.intent.getBooleanExtra("SHOW_FAVORITES", false))
        // Back returns to the theme preview before Settings is clicked there.
        home.back().click("Settings").until { current is SettingsActivity }
    }

    @Test
    fun screensPreviewShowsLiveMoviesAndSeriesFromItsFixtures() {
        val movies = open(ScreensPreviewActivity::class.java, "screen" to "movies")
        movies.shot("preview_movies")
        assertTrue(movies.shows("All (45)") && movies.shows("Dune Sea") && movies.shows("Harbor Lights"))
        val series = open(ScreensPreviewActivity::class.java, "screen" to "series", "portrait" to true)
        series.shot("preview_series")
        assertTrue(series.shows("Recently Viewed") && series.shows("Orbit"))

        // Only a loopback fixture plays; any other address leaves the backdrop behind a hidden player.
        val live = open(ScreensPreviewActivity::class.java, "screen" to "live", "fixture" to "http://example.com:80/")
        live.shot("preview_live")
        assertTrue(live.shows("INO Nature") && live.shows("Wonders of the natural world"))
        assertEquals(View.INVISIBLE, live.current.findViewById<View>(R.id.player_view).visibility)
        // The click is recorded as an action string on the activity, which the next assertion
        // reads.
        live.click("World News")
        assertEquals("channel:2", (live.current as ScreensPreviewActivity).lastAction)
        live.clickId(R.id.btn_select_category)
        assertTrue(live.shows("Recently Viewed"))
    }
}
