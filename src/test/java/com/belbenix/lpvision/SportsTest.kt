package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StandIns
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SportsTest {
    private fun asked(day: LocalDate, league: String = "soccer/eng.1") = StandIns.requests.count {
        it.contains("/sports/$league/scoreboard?dates=${day.format(DateTimeFormatter.BASIC_ISO_DATE)}&limit=100")
    }

    private fun Driver.rows() = text().lines()

    private fun View.all(): Sequence<View> = sequenceOf(this) +
        ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).all() } } ?: emptySequence())

    @Test
    fun scoresShowTheLeaguesMatchesOfADayAndFilterThem() {
        val today = LocalDate.now()
        val yesterday = asked(today.minusDays(1))
        val driver = Driver().open(Intent(RuntimeEnvironment.getApplication(), SportsActivity::class.java))
            .until { shows("Premier League  ·  3") }
        driver.shot("sports")
        assertTrue(driver.shows("Northbridge FC") && driver.shows("Riverside Athletic") && driver.shows("Westmoor City"))
        // A board loaded by an earlier test within 60 s comes from the cache; Refresh skips it, so the
        // board's 60 seconds start with this test's own steps.
        val loads = asked(today) + 1
        driver.click("Refresh").until { asked(today) == loads }

        // Each filter keeps the matches of its phase; the stand-in has one of each today.
        driver.click("Live")
        assertTrue(driver.shows("Northbridge FC") && !driver.shows("Riverside Athletic") && !driver.shows("Westmoor City"))
        driver.click("Upcoming")
        assertTrue(driver.shows("Harbourside Town") && !driver.shows("Northbridge FC"))
        driver.click("Finished")
        assertTrue(driver.shows("Kingsford Rovers") && driver.rows().contains("0") && !driver.shows("Westmoor City"))
        driver.click("All")

        // A match's details.
        driver.click("Northbridge FC")
        assertTrue(driver.shows("Northbridge FC – Eastport United") && driver.shows("Northbridge Park"))
        driver.click("Close")

        // Previous day asks for yesterday; back to today comes from the 60-second cache.
        driver.click("Previous day").until { shows("Eastport Stadium") }
        assertEquals(yesterday + 1, asked(today.minusDays(1)))
        driver.click("Next").until { shows("Riverside Athletic") }
        assertEquals(loads, asked(today))

        // The date picker sets the day.
        driver.click(driver.rows().first { it.startsWith("Today") })
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        val tomorrow = today.plusDays(1)
        picker.updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick()
        driver.until { shows("Kingsford Lane") }

        // The chosen league is remembered for the next visit.
        driver.current.window.decorView.all().filterIsInstance<Spinner>().first()
            .setSelection(SportsScores.leagues.indexOfFirst { it.name == "NBA" })
        driver.until { shows("No matches on this day.") }
        driver.back()
        Driver().open(Intent(driver.app, SportsActivity::class.java)).until { shows("NBA  ·  3") }
        assertTrue(driver.shows("Bay City Comets"))
    }

    @Test
    fun sportsChannelsOpenTheChosenOneInThePlayer() {
        val app = RuntimeEnvironment.getApplication() as LpVisionApp
        Driver.signedIn(app, StandIns.providerBase)
        // Behind the licence, with its endpoint not answering, so the app keeps the session.
        StandIns.licenceSilent = true
        // The catalogue load SplashActivity runs for the stored session.
        runBlocking { app.repository.preloadAllDataSequentially(StandIns.providerBase, "demo", "demo123") { _, _ -> } }
        val driver = Driver().open(Intent(app, SportsActivity::class.java)).click("Sports channels")
        assertTrue(driver.shows("Sport Arena 1") && driver.shows("Football Live") && !driver.shows("Harbor News 24"))
        StandIns.clearRequests()
        driver.click("Sport Arena 2").until { StandIns.requests.any { it.contains("/live/demo/demo123/104.ts") } }
        assertEquals(104, driver.current.intent.getIntExtra("STREAM_ID", 0))
        assertTrue(driver.current is TvPlayerActivity && driver.shows("Sport Arena 2"))
        // Its stream plays, with no error panel over the picture.
        val player = driver.current.window.decorView.all().filterIsInstance<PlayerView>().single()
        driver.until { player.player!!.isPlaying }
        assertFalse(driver.shows("Playback unavailable"))
    }

    @Test
    fun repliesAreCheckedBeforeShowing() {
        fun event(id: String, state: String?, score: String = "2", logo: String = "https://a.espncdn.com/x.png", completed: Boolean = false, date: String = "2025-01-01T15:00Z") =
            """{"id":"$id","date":"$date","status":{"type":{"state":"pre"}},"competitions":[{"status":{"type":{"state":${state?.let { "\"$it\"" }},"completed":$completed,"shortDetail":"FT"}},
              "competitors":[{"homeAway":"home","score":"$score","team":{"displayName":"Home $id","logo":"$logo"}},
              {"homeAway":"away","score":"1","team":{"displayName":"Away $id"}}]}]}"""
        val parsed = SportsScores.parse("""{"events":[${listOf(
            event("3", "post", date = "2025-01-01T18:00Z"), event("1", "in", score = "1000", logo = "http://a.espncdn.com/x.png"),
            event("2", "pre", logo = "https://evil.example/x.png"), event("4", null, completed = true, logo = "not a uri"),
            event("x5", "in"), event("3", "in"),
        ).joinToString(",")}]}""")
        // Non-numeric ids are dropped, a repeated id keeps its first match, and matches sort by start.
        assertEquals(listOf("1", "2", "4", "3"), parsed.map { it.id })
        val byId = parsed.associateBy { it.id }
        // The competition's status wins; completed means finished even without a state.
        assertEquals(MatchPhase.FINISHED, byId["3"]!!.phase)
        assertEquals(MatchPhase.LIVE, byId["1"]!!.phase)
        assertEquals(MatchPhase.UPCOMING, byId["2"]!!.phase)
        assertEquals(MatchPhase.FINISHED, byId["4"]!!.phase)
        // Scores: 1 to 3 digits, never before the match.
        assertNull(byId["1"]!!.home.score)
        assertNull(byId["2"]!!.home.score)
        assertEquals("2", byId["3"]!!.home.score)
        // Badges only over https from the scoreboard's own image hosts.
        assertEquals("https://a.espncdn.com/x.png", byId["3"]!!.home.badge)
        assertTrue(listOf("1", "2", "4").all { byId[it]!!.home.badge == null })
        // At most 100 events are read.
        val many = (1..150).joinToString(",") { event("$it", "pre") }
        assertEquals(100, SportsScores.parse("""{"events":[$many]}""").size)
        assertFalse(runCatching { SportsScores.parse("{}") }.isSuccess)
    }
}
