package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

/** Issue 8, job 1: the Settings screen and each of its tiles. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After fun catalogue() = DataHolder.clearStreamingData()

    @Test
    fun tilesStoreTheirChoicesAndTheHostWiresItsOwn() {
        val driver = settings()
        val app = driver.app
        assertEquals("1.0.1 (2)", driver.current.findViewById<TextView>(R.id.tv_version_code).text.toString())

        driver.click(app.getString(R.string.elite_live_settings)).pick("HLS (M3U8)").click("OK")
        driver.click(app.getString(R.string.elite_time_format)).pick(app.getString(R.string.elite_twelve)).click("OK")
        driver.click(app.getString(R.string.l10n_poster_density)).pick(app.getString(R.string.l10n_compact)).click("OK")
        val elite = app.getSharedPreferences("elite_settings", Context.MODE_PRIVATE)
        assertEquals("m3u8", elite.getString("live_format", null))
        assertEquals("12", elite.getString("time_format", null))
        assertTrue(app.getSharedPreferences("appearance", Context.MODE_PRIVATE).getBoolean("compact_catalog", false))

        // Ticks replace the listed ids and keep hidden ones no longer listed.
        DataHolder.liveCategories = listOf(Category("1", "News"), Category("2", "Sports"))
        elite.edit().putStringSet("hidden_live", setOf("1", "9")).commit()
        driver.click(app.getString(R.string.elite_hide_live)).pick("News").pick("Sports").click("OK")
        assertEquals(setOf("2", "9"), elite.getStringSet("hidden_live", null))

        HistoryManager.addToHistory(app, HistoryItem(1, "News 24", null, ContentType.LIVE))
        HistoryManager.addToHistory(app, HistoryItem(2, "Dune", null, ContentType.VOD))
        driver.click(app.getString(R.string.elite_history_live)).click(app.getString(R.string.elite_yes))
        assertEquals(listOf("Dune"), HistoryManager.getHistory(app).map { it.name })

        driver.click("FAQ")
        assertTrue(driver.shows("How do I sign in?"))
        driver.click("OK").clickId(R.id.btn_back_settings)
        assertTrue(driver.current is LoginActivity)
    }

    @Test
    fun parentalPinChangesOnlyWithTheRightOldPin() {
        val driver = settings()
        val prefs = driver.app.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE)
        fun change(old: String, new: String) = driver.clickId(R.id.btn_change_password)
            .type(0, old).type(1, new).click(driver.app.getString(R.string.l10n_ok))

        change("1111", "2468")
        assertEquals(driver.app.getString(R.string.l10n_incorrect_pin), ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("ADULT_PASS", null))
        // With none stored, the old PIN is the catalogue's default, 0000.
        change("0000", "2468")
        assertEquals(driver.app.getString(R.string.l10n_pin_changed), ShadowToast.getTextOfLatestToast())
        assertEquals("2468", prefs.getString("ADULT_PASS", null))
        change("0000", "1357")
        assertEquals("2468", prefs.getString("ADULT_PASS", null))
    }

    @Test
    fun generalMenuSwitchesDeviceModeOpensContinueWatchingAndSignsOut() {
        val driver = settings()
        val app = driver.app
        val general = app.getString(R.string.elite_general)
        driver.click(general).pick(app.getString(R.string.l10n_device_mode)).click(app.getString(R.string.l10n_tv_box))
        assertTrue(driver.current is TvSettingsActivity)
        assertEquals("tv", app.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("device_mode", null))

        driver.click(general).pick(app.getString(R.string.l10n_continue_watching))
        assertTrue(driver.current is ContinueWatchingActivity)
        driver.back()

        // The licence already ended the session; the tile clears what is left, history too.
        val session = app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        session.edit().putString("PLAYLIST_EXPIRY", "2030-01-01").commit()
        HistoryManager.addToHistory(app, HistoryItem(1, "News 24", null, ContentType.LIVE))
        driver.click(general).pick(app.getString(R.string.elite_sign_out)).click(app.getString(R.string.elite_yes))
        // EliteLibrary.signOut starts LoginActivity unrouted; the sign-in screen follows DeviceMode itself.
        driver.until { current is LoginActivity }
        assertTrue(!session.contains("PLAYLIST_EXPIRY") && HistoryManager.getHistory(app).isEmpty())
    }

    @Test
    fun clearCacheEmptiesTheCatalogueAndStartsAgainFromTheSplash() {
        val driver = settings()
        DataHolder.liveCategories = listOf(Category("1", "News"))
        driver.clickId(R.id.btn_clear_cache).until { current is SplashActivity || current is LoginActivity }
        assertTrue(DataHolder.liveCategories.isEmpty())
    }
}

/**
 * Begins behind the licence: the session sign-in writes, then Settings by the intent Home sends.
 * The refusing licence signs that session out on the first resumed screen, as the app does; the
 * settings are the device's own, so Settings then opens again by the same intent.
 */
internal fun settings(tv: Boolean = false): Driver {
    val driver = Driver()
    Driver.signedIn(driver.app, StandIns.providerBase, tv = tv)
    val intent = DeviceMode.route(driver.app, Intent(driver.app, SettingsActivity::class.java))
    // The check's call may take up to its 20 s limit on a loaded machine.
    driver.open(intent).until(60) { current is LoginActivity }
    check(!driver.app.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).contains("USER"))
    return driver.open(intent)
}

/** Clicks the row showing [text] in the topmost dialog list, as a tap on it does. */
internal fun Driver.pick(text: String): Driver {
    fun lists(view: View): List<ListView> = when (view) {
        is ListView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }
    val list = roots().reversed().firstNotNullOf { root -> lists(root).lastOrNull { it.isShown } }
    val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
    list.performItemClick(list.getChildAt(index - list.firstVisiblePosition), index, list.adapter.getItemId(index))
    return settle()
}
