package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.widget.ProgressBar
import java.io.File
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

/** The catalogue load and its cache, and the background licence check behind it. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    @Before fun fresh() = freshStart()
    @After fun panelDefaults() = resetPanel()

    private val base get() = StandIns.providerBase
    private val lists = listOf("get_live_categories", "get_vod_categories", "get_series_categories",
        "get_live_streams", "get_vod_streams", "get_series")

    // Per account: a silent refresh of an earlier test may still be running for another one.
    private fun listRequests(user: String = "demo") = StandIns.requests.mapNotNull { line ->
        line.substringAfter("&action=", "").takeIf { it.isNotEmpty() && "username=$user&" in line }
    }

    @Test
    fun aStoredSessionLoadsTheCatalogueWithProgressAndItsCacheServesTheNextStart() {
        val driver = Driver()
        val app = driver.app
        Driver.signedIn(app, base, "family", "family456", tv = true)
        // Behind the licence: with it out of reach the app keeps the session.
        driver.withoutPanel {
            val steps = sortedSetOf<Int>()
            driver.launch().until(40) {
                (current as? SplashActivity)?.window?.decorView?.findViewWithTag<ProgressBar>("splash_progress")
                    ?.takeIf { it.max == 6 }?.let { steps += it.progress }
                current is TvHomeActivity
            }
            assertTrue(steps.containsAll(listOf(1, 2, 3, 4, 5)))
            assertEquals(lists, listRequests("family"))
            assertTrue(DataHolder.liveStreams.isNotEmpty() && DataHolder.allMovies.isNotEmpty())
            val cache = File(app.filesDir, "catalog-cache.json").readText()
            assertTrue("\"account\":\"$base|family|family456\"" in cache)

            // The next start (nothing in memory) takes the disk cache, whose key ignores a trailing
            // slash, then refreshes it silently.
            DataHolder.clearStreamingData()
            session(app).edit().putString("DNS", "$base/").apply()
            StandIns.clearRequests()
            driver.launch().until(5) { current is TvHomeActivity && DataHolder.liveStreams.isNotEmpty() }
            assertEquals(emptyList<String>(), listRequests("family"))
            driver.until(15) { listRequests("family").isNotEmpty() }
            // Signing out (each way clears the session's catalogue) ends that refresh: nothing of it comes back.
            driver.settle(1000)
            app.repository.clearLocalSessionCache(app)
            driver.settle(6000)
            assertEquals(listOf("get_live_categories"), listRequests("family"))
            assertTrue(DataHolder.liveCategories.isEmpty() && DataHolder.vodCategories.isEmpty())
        }
    }

    @Test
    fun anOlderPrefsCacheOpensHomeAndAReloadDownloadsAgain() {
        val driver = Driver()
        val app = driver.app
        Driver.signedIn(app, base)
        // The catalogue as an earlier version kept it in prefs, under the account's key.
        val old = app.getSharedPreferences("app_cache_lpvision", Context.MODE_PRIVATE)
        old.edit().putString("cache_account_key", "$base|demo|demo123")
            .putString("live_cat", """[{"category_id":"900","category_name":"Kept news"}]""")
            .putString("vod_cat", """[{"category_id":"901","category_name":"Kept films"}]""")
            .putString("series_cat", "[]")
            .putString("live_streams", """[{"name":"Kept One","stream_id":1,"stream_icon":null,"category_id":"900"}]""")
            .putString("vod_streams", "[]").putString("series_streams", "[]").apply()
        driver.withoutPanel {
            driver.launch().until(5) { current is HomeActivity }
            assertEquals(listOf("Kept news"), DataHolder.liveCategories.map { it.categoryName })
            assertEquals(listOf("Kept films"), DataHolder.vodCategories.map { it.categoryName })
            assertEquals(emptyList<String>(), listRequests())

            // Live TV's reload downloads everything again and writes the disk cache.
            driver.click(app.getString(R.string.l10n_live_tv)).until { current is MainActivity }
            driver.clickId(R.id.iv_reload).click(app.getString(R.string.elite_yes))
            // The file is written first, then the old prefs cleared, on the same background thread.
            driver.until(40) { listRequests().size >= 6 && File(app.filesDir, "catalog-cache.json").exists() && !old.contains("cache_account_key") }
            assertEquals(lists, listRequests().take(6))
            assertFalse(DataHolder.liveCategories.any { it.categoryName == "Kept news" })
        }
    }

    @Test
    fun theBackgroundLicenceCheckKeepsOrEndsTheSession() {
        val driver = Driver()
        val app = driver.app
        val settings = Intent(app, SettingsActivity::class.java)
        Driver.signedIn(app, base, tv = true)
        val prefs = session(app)
        driver.withoutPanel {
            // An unreachable panel keeps the session, and so does a trial not yet over.
            driver.open(DeviceMode.route(app, settings)).settle(1500)
            assertTrue(driver.current is TvSettingsActivity)
            prefs.edit().putString("PLAYER_LICENSE_STATUS", "testing").putLong("PLAYER_TRIAL_UNTIL", 4_000_000_000L).apply()
            driver.open(DeviceMode.route(app, settings)).settle(1500)
            assertEquals(base, prefs.getString("DNS", null))
            // A trial that has run out counts as payment_required while offline.
            prefs.edit().putLong("PLAYER_TRIAL_UNTIL", 1L).apply()
            driver.open(DeviceMode.route(app, settings)).until { current is TvLoginActivity }
            assertNull(prefs.getString("DNS", null))
            assertEquals(app.getString(R.string.player_trial_expired), ShadowToast.getTextOfLatestToast())
        }

        // The licence's own refusal revokes too: signed out to the routed sign-in.
        Driver.signedIn(app, base, tv = true)
        StandIns.clearRequests()
        driver.open(DeviceMode.route(app, settings)).until { current is TvLoginActivity }
        assertTrue(StandIns.requests.any { "client-access.php" in it })
        assertNull(prefs.getString("USER", null))
    }

    @Test
    fun licenceAndPanelReplyRules() {
        // Only these statuses sign out; an unreadable or unreachable reply keeps the session.
        for (status in listOf("disabled", "expired", "credentials_changed", "unregistered", "provided_account_required", "payment_required"))
            assertTrue(status, PanelAccess(status = status).revokesSession())
        for (status in listOf("unavailable", "invalid_account", "server_not_allowed"))
            assertFalse(status, PanelAccess(status = status).revokesSession())
        assertFalse(PanelAccess(allowed = true, status = "expired").revokesSession())

        assertEquals("payment_required", PanelAccess.read("""{"status":"payment_required"}""".toResponseBody()).status)
        assertEquals("unavailable", PanelAccess.read("""{"status":"expired","message":"${"x".repeat(8200)}"}""".toResponseBody()).status)
        assertEquals("unavailable", PanelAccess.read("not json".toResponseBody()).status)

        fun account(id: Int, dns: String = base) = """{"id":$id,"username":"u$id","password":"p","dns":"$dns","server_name":"S$id"}"""
        fun linked(vararg accounts: String) = LinkedAccounts.read("""{"accounts":[${accounts.joinToString(",")}]}""".toResponseBody())
        assertEquals(listOf("u1", "u2"), linked(account(1), account(2), account(1).replace("u1", "again")).orEmpty().map { it.username })
        assertNull(linked(*Array(101) { account(it + 1) }))
        assertNull(linked(account(1), account(2, dns = "not a url")))
        assertNull(LinkedAccounts.read("""{"accounts":[${account(1)}],"pad":"${"x".repeat(131_072)}"}""".toResponseBody()))
    }
}
