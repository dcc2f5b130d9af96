package com.belbenix.lpvision

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/** Hosts the home dashboard and opens what each of its actions names. */
open class HomeActivity : LocalizedActivity() {
    private val prefs by lazy { getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE) }
    private var screen: HomeScreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a process restart or a fresh sign-in the catalogue is not in memory; the splash
        // loads it and comes back here.
        if (!DataHolder.dataLoaded) {
            startActivity(DeviceMode.route(this, Intent(this, SplashActivity::class.java)))
            finish()
            return
        }
        show()
    }

    // Progress moves while a title plays, so the dashboard (its continue cards) is built again on return.
    override fun onRestart() {
        super.onRestart()
        if (screen != null) show()
    }

    override fun onResume() {
        super.onResume()
        screen?.updateWallpaper(DataHolder.appBackgroundUrl)
        // The panel may have changed the background since the dashboard was built.
        LpVisionApp.getInstance().repository.refreshHomeWallpaper { loaded ->
            runOnUiThread { if (loaded && !isDestroyed) screen?.updateWallpaper(DataHolder.appBackgroundUrl) }
        }
    }

    private fun show() {
        val home = HomeScreen(this, prefs.getString("USER", "").orEmpty(), ::navigate) {
            ContinueWatchingActivity.resume(this, it)
        }
        screen = home
        setContentView(home.build())
        ThemeManager.applyScreen(this)
    }

    private fun navigate(action: String) {
        when (action) {
            "live", "epg" -> goTo(MainActivity::class.java)
            "browse:movies" -> goTo(MovieCategoryActivity::class.java)
            "browse:series" -> goTo(SeriesCategoryActivity::class.java)
            "search" -> goTo(SearchActivity::class.java)
            "my_list" -> startActivity(Intent(this, HistoryActivity::class.java).putExtra("SHOW_FAVORITES", true))
            "settings" -> goTo(SettingsActivity::class.java)
            "multi_screen" -> goTo(MultiScreenActivity::class.java)
            "continue" -> goTo(ContinueWatchingActivity::class.java)
            "catch_up" -> EliteLibrary.catchUp(this)
            "notifications" -> notifications(this)
            "profile", "account" -> EliteLibrary.playlists(
                this,
                prefs.getString("USER", "").orEmpty(),
                prefs.getString("PLAYLIST_EXPIRY", null)
            )
        }
    }

    // route() returns screens without a TV variant unchanged, so every target can pass through it.
    private fun goTo(target: Class<*>) = startActivity(DeviceMode.route(this, Intent(this, target)))

    companion object {
        /** The panel's message, marked read once shown; the live screen's messages button too. */
        fun notifications(activity: Activity) {
            val message = DataHolder.globalMessage
            NotificationReadStore.markRead(activity, message)
            VisionDialogs.builder(activity)
                .setTitle(R.string.l10n_notifications)
                .setMessage(message ?: activity.getString(R.string.l10n_no_notifications))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
