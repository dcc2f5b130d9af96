/*
 * Builds shared screen pieces: a title bar, two full-screen dialogs and a sign-out confirmation,
 * and reads display settings from the "elite_settings" preferences. The catch-up page is wrapped
 * by the private show helper, which adds the title bar and background. The playlist dialog wraps a
 * DevicePlaylistScreen whose callbacks close the dialog, refresh its link or sign out. Signing out
 * clears the stored login, caches, server selection, history and favorites before opening the
 * login screen.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object EliteLibrary {
    /**
     * The back icon gets backId (default -1) and runs onBack, which finishes the activity unless
     * the caller overrides it. The title takes the remaining width through weight 1, and -1 is
     * MATCH_PARENT.
     */
    fun header(activity: Activity, title: String, backId: Int = -1, onBack: () -> Unit = { activity.finish() }): LinearLayout {
        val ui = ScreenUi(activity)
        return ui.row().apply {
            layoutParams = LinearLayout.LayoutParams(-1, ui.dp(51)); setBackgroundColor(ThemeManager.barColor); setPadding(ui.dp(8), 0, ui.dp(12), 0)
            addView(ui.icon(R.drawable.lp_arrow_left, tr(R.string.l10n_back), onBack).apply { id = backId })
            addView(ui.icon(R.drawable.lp_logo).apply { setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4)) }, LinearLayout.LayoutParams(ui.dp(30), ui.dp(30)).apply { marginEnd = ui.dp(8) })
            addView(ui.text(title, 20f, true), LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /**
     * Returns the set stored under "hidden_" plus the section, or an empty set. Per
     * SharedPreferences rules, callers must not modify the returned set.
     */
    fun hidden(context: Context, section: String): Set<String> =
        context.getSharedPreferences("elite_settings", Context.MODE_PRIVATE).getStringSet("hidden_" + section, emptySet()) ?: emptySet()

    /**
     * Falls back to "ts" when nothing is stored.
     */
    fun liveFormat(context: Context): String =
        context.getSharedPreferences("elite_settings", Context.MODE_PRIVATE).getString("live_format", "ts") ?: "ts"

    /**
     * Nothing is cleared unless the positive button is pressed.
     */
    fun signOut(activity: Activity) {
        VisionDialogs.builder(activity).setTitle(R.string.elite_sign_out).setMessage(R.string.elite_sign_out_question)
            .setPositiveButton(R.string.elite_yes) { _, _ ->
                activity.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit().clear().apply()
                // Clearing finishes before the login screen starts. CLEAR_TASK with NEW_TASK then
                // removes the existing activities so navigating back cannot return to the
                // signed-in screens.
                LpVisionApp.getInstance().repository.clearLocalSessionCache(activity); LpVisionApp.getInstance().dnsManager.clear(); HistoryManager.clearAllSessionData(activity); FavoriteManager.clearAll(activity)
                activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            }.setNegativeButton(R.string.elite_no, null).show()
    }

    fun playlists(activity: Activity, playlist: String, expiry: String?): Dialog {
        val dialog = Dialog(activity, R.style.VisionDark)
        // lateinit is needed because the onRefresh lambda refers to screen before its constructor
        // returns. The lambda only reads it when it is invoked later.
        lateinit var screen: DevicePlaylistScreen
        screen = DevicePlaylistScreen(
            activity = activity,
            registration = DataHolder.allowSelfRegistration,
            onBack = { dialog.dismiss() },
            onRefresh = { screen.refreshLink() },
            requestUrl = { PanelAccounts.createPlaylistLink(activity, it) },
            secondary = activity.getString(R.string.elite_sign_out) to { signOut(activity) }
        )
        // Shows a single entry with id 0. Its detail falls back to the current-source string when
        // licenseCaption returns null.
        screen.setEntries(listOf(DevicePlaylistScreen.Entry(
            id = 0,
            title = playlist,
            detail = PanelAccounts.licenseCaption(activity) ?: activity.getString(R.string.elite_current_source)
        )))
        dialog.setContentView(PanelWallpaper.behind(screen.root))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
        dialog.window?.let {
            // Sizing to MATCH_PARENT in both directions makes the dialog fill the screen, and the
            // system bars are then hidden for its window.
            it.setLayout(-1, -1)
            WindowCompat.getInsetsController(it, screen.root).hide(WindowInsetsCompat.Type.systemBars())
        }
        return dialog
    }

    /**
     * Builds a fixed page with a categories label, a 1-unit divider and a message that nothing is
     * available; no data is loaded.
     */
    fun catchUp(activity: Activity): Dialog {
        val ui = ScreenUi(activity)
        return show(activity, R.string.l10n_catch_up, ui.row().apply {
            gravity = Gravity.TOP
            // The label column is 200 wide when the screen is at least 600dp wide, otherwise 100;
            // a 720dp screen gets 200.
            addView(ui.text(activity.getString(R.string.elite_categories), 13f).apply { gravity = Gravity.TOP; setPadding(ui.dp(12), ui.dp(12), ui.dp(12), 0) }, LinearLayout.LayoutParams(ui.dp(if (activity.resources.configuration.screenWidthDp >= 600) 200 else 100), -1))
            addView(View(activity).apply { setBackgroundColor(ui.palette.border) }, LinearLayout.LayoutParams(ui.dp(1), -1))
            addView(ui.text(activity.getString(R.string.elite_no_catch_up), 16f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -1, 1f))
        })
    }

    /**
     * Back in the header dismisses the dialog instead of finishing the activity.
     */
    private fun show(activity: Activity, title: Int, content: View): Dialog {
        val ui = ScreenUi(activity)
        val dialog = Dialog(activity, R.style.VisionDark)
        val page = ui.column().apply {
            setBackgroundResource(R.drawable.ino_screen_background)
            addView(header(activity, activity.getString(title)) { dialog.dismiss() })
            // Zero height with weight 1 lets the content fill everything below the header.
            addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        dialog.setContentView(page)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(-1, -1)
        dialog.show()
        dialog.window?.setLayout(-1, -1)
        dialog.window?.let { WindowCompat.getInsetsController(it, page).hide(WindowInsetsCompat.Type.systemBars()) }
        return dialog
    }
}
