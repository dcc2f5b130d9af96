package com.belbenix.lpvision

import android.content.Intent
import android.os.Bundle

/** The launcher: asks for phone or TV once, lets the update gate run, then opens the splash. */
class LaunchActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routing reads the saved mode, so nothing routed opens before the first choice is made.
        if (DeviceMode.chosen(this)) start() else DeviceMode.choose(this, firstLaunch = true) { start() }
    }

    // Stays open while an update gate is shown, since beforeStartup calls ready only on a live
    // activity.
    private fun start() = AppUpdates.beforeStartup(this) {
        startActivity(DeviceMode.route(this, Intent(this, SplashActivity::class.java)))
        finish()
    }
}
