package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

/** Start routing, the panel's sign-in mode, sign-in, restoring an account and device playlists. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun fresh() = freshStart()
    @After fun panelDefaults() = resetPanel()

    private val base get() = StandIns.providerBase

    @Test
    fun tvModeRoutesThroughTheTvSplashToTheTvLoginAndAFailingLoadToo() {
        val driver = Driver()
        val app = driver.app
        DeviceMode.save(app, tv = true)
        StandIns.allowSelfRegistration = false
        driver.launch().until { current is TvLoginActivity }
        assertTrue(StandIns.requests.any { "updates-api.php" in it })
        assertTrue(driver.current is LoginActivity)
        driver.back()

        // A stored account whose catalogue does not load: TV splash, then the TV sign-in restores it.
        Driver.signedIn(app, base, "demo", "old-password", tv = true)
        StandIns.clearRequests()
        driver.launch().until { current is TvSplashActivity && shows("Loading 1/6") }
            .until(30) { current is TvLoginActivity && shows(app.getString(R.string.elite_sign_in_failed)) }
        assertEquals(1, StandIns.requests.count { it.endsWith("player_api.php?username=demo&password=old-password") })
    }

    @Test
    fun thePanelConfigPicksTheSignInScreen() {
        val driver = Driver()
        val app = driver.app
        // Self-registration off forces the listed servers: the form, without a server field.
        StandIns.allowSelfRegistration = false
        StandIns.registrationDnsMode = "both"
        driver.login().until { shows("Username") }
        assertNull(driver.current.window.decorView.findViewWithTag<View>("private_dns_field"))
        assertFalse(shows(driver, app.getString(R.string.elite_back_to_playlists)))
        driver.back()

        // On: the device playlists; their form asks for the server in PRIVATE mode.
        StandIns.allowSelfRegistration = true
        StandIns.registrationDnsMode = "private"
        driver.login().until { shows(app.getString(R.string.elite_playlists)) && shows("Harbor Stand-in") }
        driver.click(app.getString(R.string.l10n_sign_in_username))
            .until { current.window.decorView.findViewWithTag<View>("private_dns_field") != null }
        assertTrue(driver.shows(app.getString(R.string.elite_private_dns)))
        // In PRIVATE mode a blank server is not replaced by the listed ones.
        driver.type(1, "demo").type(2, "demo123").click(app.getString(R.string.l10n_sign_in))
        assertTrue(driver.shows(app.getString(R.string.elite_invalid_private_dns)))
        driver.back().back()

        // Out of reach: the retry screen, which loads the mode once the panel answers.
        driver.withoutPanel { driver.login().until { shows(app.getString(R.string.account_panel_unavailable)) } }
        driver.click(app.getString(R.string.l10n_retry)).until { shows(app.getString(R.string.elite_playlists)) }
    }

    @Test
    fun signInTriesTheServersInOrderThenTheLicenceRefuses() {
        val driver = Driver()
        val app = driver.app
        StandIns.allowSelfRegistration = false
        driver.login().until { shows("Username") }
        val signIn = app.getString(R.string.l10n_sign_in)
        driver.click(signIn)
        assertTrue(driver.shows(app.getString(R.string.elite_enter_credentials)))
        driver.type(0, "demo").type(1, "wrong").click(signIn)
            .until { shows(app.getString(R.string.elite_sign_in_failed)) }
        assertFalse(StandIns.requests.any { "client-access.php" in it })

        // A blank server field: the current server first, then the panel's others.
        app.dnsManager.setDnsList(listOf("$base/old", base))
        app.dnsManager.selectServer("$base/old")
        StandIns.clearRequests()
        driver.type(1, "demo123").click(signIn).until { shows(app.getString(R.string.player_trial_expired)) }
        // Only the sign-in calls: a catalogue refresh left running by an earlier test may also ask.
        val order = StandIns.requests.filter { it.endsWith("player_api.php?username=demo&password=demo123") || "client-access.php" in it }
        assertEquals(listOf(
            "GET $base/old/player_api.php?username=demo&password=demo123",
            "GET $base/player_api.php?username=demo&password=demo123",
            "POST https://panel.example/SLIMPLAYER/panel/client-access.php"
        ), order)
        assertNull(session(app).getString("DNS", null))
    }

    @Test
    fun aPrivateServerGoesStraightToTheLicence() {
        val driver = Driver()
        val app = driver.app
        StandIns.registrationDnsMode = "both"
        driver.login().until { shows(app.getString(R.string.l10n_sign_in_username)) }
        driver.click(app.getString(R.string.l10n_sign_in_username)).until { shows(app.getString(R.string.elite_optional_private_dns)) }
        driver.type(0, "http://user:pw@server.example").type(1, "demo").type(2, "demo123").click(app.getString(R.string.l10n_sign_in))
        assertTrue(driver.shows(app.getString(R.string.elite_invalid_private_dns)))
        StandIns.clearRequests()
        driver.type(0, "$base/").click(app.getString(R.string.l10n_sign_in))
            .until { shows(this, app.getString(R.string.elite_playlists)) && StandIns.requests.any { "client-access.php" in it } }
        assertFalse(StandIns.requests.any { "player_api.php" in it })
        // The refusal keeps the playlist session the panel issued for the QR link.
        assertTrue(session(app).getString("PLAYLIST_SESSION", "")!!.matches(Regex("[a-f0-9]{64}")))
    }

    @Test
    fun aSavedAccountIsTriedOnceBehindTheProgressScreen() {
        val driver = Driver()
        val app = driver.app
        StandIns.allowSelfRegistration = false
        Driver.signedIn(app, base, "demo", "demo123")
        driver.login().until { shows(app.getString(R.string.player_trial_expired)) }
        val form = driver.current.window.decorView.findViewById<EditText>(R.id.et_user)
        assertEquals("demo", form.text.toString())
        assertEquals(1, StandIns.requests.count { it.endsWith("player_api.php?username=demo&password=demo123") })
        assertEquals(1, StandIns.requests.count { "client-access.php" in it })
    }

    @Test
    fun devicePlaylistsListRefreshSignInAndLink() {
        val driver = Driver()
        val app = driver.app
        driver.login().until { shows("Harbor Stand-in (family)") }
        assertTrue(driver.shows(MainActivity.getMacAddress(app)))
        assertTrue(MainActivity.getMacAddress(app).matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))

        // Without a playlist session the link is fetched through a linked account's session.
        val screen = driver.current.window.decorView
        driver.until { screen.findViewWithTag<ImageView>("playlist_qr").run { visibility == View.VISIBLE && drawable != null } }
        screen.findViewWithTag<View>("open_playlist_portal").performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        val link: Uri = opened.data!!
        assertEquals("https://panel.example/SLIMPLAYER/panel/playlist-portal.php", link.toString().substringBefore('?'))
        assertTrue(link.getQueryParameter("code")!!.matches(Regex("[a-f0-9]{64}")))

        // Refreshed every 5 s while shown.
        val polls = StandIns.requests.count { "device-accounts.php" in it }
        driver.until { StandIns.requests.count { "device-accounts.php" in it } > polls }

        StandIns.clearRequests()
        driver.click("Harbor Stand-in (family)").until { shows(this, app.getString(R.string.player_trial_expired)) }
        assertTrue(StandIns.requests.any { it.endsWith("player_api.php?username=family&password=family456") })
        assertTrue(StandIns.requests.any { "client-access.php" in it })
    }
}

/** Opens the sign-in screen the way the splash and the sign-out open it. */
internal fun Driver.login(): Driver = open(DeviceMode.route(app, Intent(app, LoginActivity::class.java)))

internal fun session(context: Context) = context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)

/** Whether the top screen itself (not a window left under it) shows a line that is [text]. */
internal fun shows(driver: Driver, text: String): Boolean {
    fun find(view: View): Boolean = (view is android.widget.TextView && view.isShown && view.text.toString() == text) ||
        (view is android.view.ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
    return find(driver.current.window.decorView)
}

/** A new process on a phone: Robolectric keeps the app's objects between tests, a device does not. */
internal fun freshStart() {
    DataHolder.clearStreamingData()
    // A licence check whose answer a test's end dropped would otherwise block every later one.
    PanelAccounts::class.java.getDeclaredField("checking").apply { isAccessible = true }.setBoolean(PanelAccounts, false)
    StandIns.clearRequests()
    DeviceMode.save(org.robolectric.RuntimeEnvironment.getApplication(), tv = false)
}

internal fun resetPanel() {
    StandIns.allowSelfRegistration = null
    StandIns.registrationDnsMode = null
    StandIns.linkedAccountsOffered = null
}

/**
 * Runs [block] with the https hosts (the panel and the licence) out of reach, as on a network
 * that cannot get to them: https goes to a proxy port nothing listens on. Kept-alive connections
 * would bypass the proxy, so they are closed first.
 */
internal fun <T> Driver.withoutPanel(block: () -> T): T {
    val licence = PanelAccounts::class.java.getDeclaredField("client").apply { isAccessible = true }.get(PanelAccounts) as OkHttpClient
    licence.connectionPool.evictAll()
    app.networkManager.streamingOkHttpClient.connectionPool.evictAll()
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", "9")
    try {
        return block()
    } finally {
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }
}
