package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.view.View
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own `Driver` and app.
     */
    private val driver = Driver()
    private val app = driver.app

    private fun account(user: String = "demo", pass: String = "demo123"): VpnAccount {
        Driver.signedIn(app, StandIns.providerBase, user, pass)
        return VpnAccount.read(app)!!
    }

    @Test
    fun vpnScreenListsTheProfilesUntilTheRefusingLicenceSignsOut() {
        account()
        // Empties the request log so the assertion below sees only requests made by the VPN
        // screen, not those of signing in.
        StandIns.clearRequests()
        // The intent Settings' VPN tile sends (VpnController.open).
        driver.open(Intent(app, VpnSettingsActivity::class.java))
        // Either outcome may come first, because the licence answer and the panel's profiles
        // arrive independently.
        driver.until { current is LoginActivity || shows("Lisbon") }
        assertTrue(StandIns.requests.any { it == "POST https://vpn-panel.example/panel/vpn-api.php" })
        // The device token is kept as 64 lowercase hex characters, that is 32 bytes; the
        // fingerprint test below decodes it back to bytes.
        assertTrue(File(app.noBackupFilesDir, "vpn_device_token").readText().matches(Regex("[a-f0-9]{64}")))
        if (driver.current is LoginActivity) {
            // The licence check of the screen's resume refused (payment_required) and signed out.
            assertTrue(StandIns.requests.any { it.endsWith("/client-access.php") })
            assertNull(VpnAccount.read(app))
        } else {
            // No licence answer reached the app yet (or none came): the panel's profiles show,
            // the assigned one selected.
            assertTrue(driver.shows("Amsterdam") && driver.shows("Frankfurt (split)"))
            assertTrue(driver.shows(app.getString(R.string.vpn_selected, "Amsterdam")))
        }
    }

    @Test
    fun connectBuildsTheProfilesTunnelAndTheNotificationDisconnects() {
        val account = account()
        // The profile's config is fetched first because `connect` takes it as an argument.
        val config = runBlocking { VpnPanel.config(app, account, 2) }
        // Without VPN consent (the host's first answer to prepare) the service refuses at once.
        ShadowVpnService.setPrepareResult(Intent())
        EmbeddedVpnService.connect(app, account, 2, config)
        // `connect` publishes `STARTING` for this account and profile at once, before any service
        // has run.
        assertEquals(TunnelStatus(account.tag, 2, TunnelState.STARTING), EmbeddedVpnService.status.value)
        driver.runServices()
        assertEquals(TunnelState.FAILED, EmbeddedVpnService.status.value.state)
        assertTrue(driver.services.isEmpty())

        ShadowVpnService.setPrepareResult(null)
        EmbeddedVpnService.connect(app, account, 2, config)
        // One handoff at a time: a second connect before the service takes the first throws.
        assertTrue(runCatching { EmbeddedVpnService.connect(app, account, 1, config) }.exceptionOrNull() is IllegalStateException)
        driver.runServices()
        val running = driver.services.values.single().get()
        val notification = shadowOf(running).lastForegroundNotification
        assertEquals(app.getString(R.string.vpn_disconnect), notification.actions.single().title)
        // The engine runs on its own thread; its reports reach the status only through the main looper.
        assertEquals(TunnelState.STARTING, EmbeddedVpnService.status.value.state)
        driver.until { EmbeddedVpnService.status.value.state != TunnelState.STARTING }
        assertEquals(TunnelStatus(account.tag, 2, TunnelState.CONNECTED), EmbeddedVpnService.status.value)
        // The tunnel the builder got is the profile's: its address, its route and the one kept outside, DNS, MTU.
        val address = Regex("ifconfig (\\S+) 255.255.255.0").find(config.text)!!.groupValues[1]
        val tunnel = ShadowVpnServiceBuilder.established!!
        assertEquals(listOf("$address/24"), tunnel.addresses.map { it.toString() })
        // The unicast route is sent into the tunnel, while the `RTN_THROW` route is the one kept
        // outside it.
        assertEquals(listOf("10.20.0.0/16" to RouteInfo.RTN_UNICAST, "192.168.0.0/16" to RouteInfo.RTN_THROW),
            tunnel.routes.map { it.destination.toString() to it.type })
        assertEquals(listOf("10.8.0.1") to 1380, tunnel.dnsServers to tunnel.mtu)

        // The notification's stop action reaches the service, which ends the tunnel and stops.
        notification.actions.single().actionIntent.send()
        driver.until { EmbeddedVpnService.status.value.state == TunnelState.DISCONNECTED }
        assertEquals(TunnelStatus(account.tag, 2, TunnelState.DISCONNECTED), EmbeddedVpnService.status.value)
        // The status is already `DISCONNECTED` here, so the settle gives the service time to leave
        // the foreground and stop.
        driver.settle(300)
        assertTrue(shadowOf(running).isForegroundStopped && driver.services.isEmpty())
    }

    @Test
    fun aProfilePickedWhileConnectedCanBeConnected() {
        account()
        // With the licence check silent, the screen's resume does not sign out, unlike the first
        // test's refusing outcome.
        StandIns.licenceSilent = true
        ShadowVpnService.setPrepareResult(null)
        driver.open(Intent(app, VpnSettingsActivity::class.java)).until { shows("Lisbon") }
        driver.click("Connect").until { EmbeddedVpnService.status.value.state == TunnelState.CONNECTED }
        // `FIND_VIEWS_WITH_TEXT` matches text case-insensitively as a substring, so "Disconnect"
        // is found too; `single` keeps the exact "Connect" button.
        val connect = ArrayList<View>().also { driver.current.window.decorView.findViewsWithText(it, "Connect", View.FIND_VIEWS_WITH_TEXT) }
            .single { (it as TextView).text == "Connect" }
        // While the selected profile is the connected one, Connect is disabled; picking another
        // profile enables it.
        assertFalse(connect.isEnabled)
        driver.click("Lisbon")
        assertTrue(connect.isEnabled)
        // Disconnecting and waiting until the state is no longer active leaves no running tunnel
        // behind.
        driver.click("Disconnect").until { !EmbeddedVpnService.status.value.state.active }
    }

    @Test
    fun autoConnectNeverGoesOverAnotherVpnOrAStartingTunnel() {
        val account = account()
        assertTrue(VpnController.mayAutoConnect(app, account, 1))
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val vpn = ShadowNetwork.newInstance(77)
        shadowOf(connectivity).addNetwork(vpn, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        // A connected network with VPN transport blocks auto-connect. It is removed next so the
        // later checks see no foreign VPN.
        assertFalse(VpnController.mayAutoConnect(app, account, 1))
        shadowOf(connectivity).removeNetwork(vpn)

        // While this account's own tunnel is only starting, no profile switch is started over it.
        val config = runBlocking { VpnPanel.config(app, account, 2) }
        EmbeddedVpnService.connect(app, account, 2, config)
        assertFalse(VpnController.mayAutoConnect(app, account, 1))
        // A starting tunnel blocks auto-connect for another account as well.
        assertFalse(VpnController.mayAutoConnect(app, account.copy(tag = "other"), 1))
        // Once the tunnel is no longer active, auto-connect is allowed again for this account.
        driver.until { !EmbeddedVpnService.status.value.state.active }
        assertTrue(VpnController.mayAutoConnect(app, account, 1))
    }

    @Test
    fun panelRepliesAreCheckedAndTheChoiceIsKeptPerAccount() {
        val account = account()
        val policy = runBlocking { VpnPanel.policy(app, account) }
        assertEquals(listOf("Amsterdam", "Frankfurt (split)", "Lisbon"), policy.profiles.map { it.name })
        // The panel assigns profile 1, allows changes and does not auto-connect.
        assertEquals(VpnPolicy(policy.profiles, 1, allowChange = true, autoConnect = false), policy)
        // A listed choice counts while changes are allowed; a managed policy keeps its assigned profile.
        assertEquals(3, policy.selected(3))
        assertEquals(1, policy.selected(99))
        assertEquals(1, policy.copy(allowChange = false).selected(3))

        val config = runBlocking { VpnPanel.config(app, account, 3) }
        assertEquals("vpn-demo" to "tunnel-demo-1", config.username to config.password)
        // The credentials come back separately, and the text ends with a bare `auth-user-pass`
        // directive.
        assertTrue(config.text.startsWith("client\n") && config.text.endsWith("redirect-gateway def1\ndhcp-option DNS 10.8.0.1\n\nauth-user-pass\n"))

        // The stored choice belongs to its account and goes when another account signs in.
        VpnController.account(app)
        VpnPanel.select(app, account, 3)
        assertEquals(3, VpnPanel.selection(app, account))
        assertNull(VpnPanel.selection(app, account.copy(tag = "other")))
        val family = account("family", "family456")
        // Signing in the family account makes it the current account and drops the demo account's
        // stored choice.
        assertEquals(family.tag, VpnController.account(app)?.tag)
        assertNull(VpnPanel.selection(app, account))

        // Device states become the messages the screen shows; the family device waits for approval.
        val token = File(app.noBackupFilesDir, "vpn_device_token").readText().chunked(2).map { it.toInt(16).toByte() }
        val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(digest, runBlocking { VpnPanel.fingerprint(app) })
        // Returns the label of the `VpnPanelError` that `policy` throws. A success or any other
        // error fails the cast and so the test.
        fun failure(of: VpnAccount) = (runCatching { runBlocking { VpnPanel.policy(app, of) } }.exceptionOrNull() as VpnPanelError).label
        assertEquals(R.string.vpn_pending, failure(family))
        for ((state, label) in listOf("unapproved" to R.string.vpn_unapproved, "no_profiles" to R.string.vpn_no_profiles)) {
            StandIns.vpnDeviceState = state
            // The `finally` puts the device state back even when the assertion fails, so later
            // steps and tests see a normal device.
            try { assertEquals(label, failure(account)) } finally { StandIns.vpnDeviceState = null }
        }
        // Wrong credentials map to the generic error label, not a device-state message.
        assertEquals(R.string.vpn_error, failure(account.copy(password = "wrong")))
    }

    @Test
    fun configIsSanitisedAroundTheCredentials() {
        val config = VpnConfig.prepare(
            "client\r\nremote x\r\n<auth-user-pass>\nu\np\n</auth-user-pass>\n# auth-user-pass kept\nauth-user-pass creds.txt\n",
            "user", "pass"
        )
        // CRLF becomes LF and the inline credential block is removed. The file-backed
        // `auth-user-pass` line goes too, and a blank line plus a bare `auth-user-pass` are
        // appended; the commented line stays.
        assertEquals("client\nremote x\n# auth-user-pass kept\n\nauth-user-pass\n", config.text)
        assertEquals("user" to "pass", config.username to config.password)
        // With empty credentials and no auth directive, the text comes back unchanged with nothing
        // appended.
        assertEquals("client\n", VpnConfig.prepare("client\n", "", "").text)
        // Each case is refused for one reason. These are a directive without credentials, empty
        // text, a NUL, one byte over 1 MiB, an unclosed block, the directive inside `setenv`, a
        // newline in the username, an angle bracket in the password, and a password over 1024
        // characters.
        val refused = listOf(
            Triple("client\nauth-user-pass\n", "", ""),
            Triple("", "user", "pass"),
            Triple("client\u0000", "user", "pass"),
            Triple("x".repeat(1_048_577), "user", "pass"),
            Triple("client\n<auth-user-pass>\nu\n", "user", "pass"),
            Triple("client\nsetenv auth-user-pass x\n", "user", "pass"),
            Triple("client\n", "user\nremote y", "pass"),
            Triple("client\n", "user", "<ca>"),
            Triple("client\n", "user", "p".repeat(1025)),
        )
        for ((text, user, pass) in refused) {
            // The first 40 characters serve as the failure message, naming the case without
            // printing the 1 MiB text.
            assertTrue(text.take(40), runCatching { VpnConfig.prepare(text, user, pass) }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}
