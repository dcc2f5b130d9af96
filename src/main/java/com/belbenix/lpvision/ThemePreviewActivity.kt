/*
 * Opens a HomeScreen built with "Demo" in a fixed orientation. Its menu actions open the library,
 * history, settings or a confirmation dialog, and ThemeManager styling is applied last.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

class ThemePreviewActivity : VisionActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Landscape unless the "portrait" extra is true.
        requestedOrientation = if (intent.getBooleanExtra("portrait", false)) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Unknown actions match no branch and do nothing; the reload and exit dialogs have no
        // button handlers, so either answer only closes the dialog.
        setContentView(HomeScreen(this, "Demo", { action ->
            when (action) {
                "playlists" -> EliteLibrary.playlists(this, "Demo", null)
                "catch_up" -> EliteLibrary.catchUp(this)
                "my_list" -> startActivity(Intent(this, HistoryActivity::class.java).putExtra("SHOW_FAVORITES", true))
                "settings" -> startActivity(Intent(this, SettingsActivity::class.java))
                "reload", "exit" -> VisionDialogs.builder(this).setTitle(if (action == "exit") R.string.elite_exit else R.string.elite_reload).setMessage(if (action == "exit") R.string.elite_exit_question else R.string.elite_reload_question).setPositiveButton(R.string.elite_yes, null).setNegativeButton(R.string.elite_no, null).show()
            }
        }).build())
        // Must follow setContentView. This class is not excluded, so full recolouring runs unless
        // the built root carries an excluded tag.
        ThemeManager.applyScreen(this)
    }
}
