/*
 * Hosts the sign-in screens, picking the layout, orientation and sample data from boolean intent
 * extras. With "registration" set, it shows a device playlist screen whose refresh, entry and
 * secondary actions set public flags. Otherwise it goes straight to the account form, whose submit
 * fills submitted and submittedDns. The flags have private setters, so outside code can read but
 * not change what fired. Every content change is followed by ThemeManager.applyScreen.
 */
package com.belbenix.lpvision

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class LoginPreviewActivity : AppCompatActivity() {
    var submitted = false
        private set
    var submittedDns: String? = null
        private set
    var selected = false
        private set
    var refreshed = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        requestedOrientation = if (intent.getBooleanExtra("portrait", false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        if (intent.getBooleanExtra("registration", false)) {
            // Declared lateinit first so the onRefresh lambda can call refreshLink on the same
            // screen object it is passed to.
            lateinit var screen: DevicePlaylistScreen
            screen = DevicePlaylistScreen(
                this, true,
                onBack = { finish() },
                onRefresh = {
                    refreshed = true
                    screen.refreshLink()
                },
                requestUrl = { it(PlaylistPortal.Link("https://example.invalid/iptvsmarters/playlist-portal.php?code=${"0".repeat(64)}")) },
                secondary = getString(R.string.l10n_sign_in_username) to { showForm() }
            )
            // With the "empty" extra set, no entries are added and the list stays empty.
            if (!intent.getBooleanExtra("empty", false)) screen.setEntries(listOf(
                DevicePlaylistScreen.Entry(1, "Demo", "Current playlist", { selected = true })))
            setContentView(screen.root)
        } else {
            showForm()
        }
        ThemeManager.applyScreen(this)
    }

    /**
     * Reached directly or from the playlist screen's secondary action; it replaces the content
     * view, so the theme is applied again.
     */
    private fun showForm() {
        setContentView(ProvidedAccountScreen(
            this,
            dnsMode = if (intent.getBooleanExtra("privateDns", false)) {
                RegistrationDnsMode.BOTH
            } else {
                RegistrationDnsMode.LISTED
            },
            onSubmit = { _, _, dns ->
                submitted = true
                submittedDns = dns
            }).root)
        ThemeManager.applyScreen(this)
    }
}
