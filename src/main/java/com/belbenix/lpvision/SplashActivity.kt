package com.belbenix.lpvision

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Progress screen at start: loads the stored account's catalogue, then opens Home, or sign-in when
 * there is no stored account or the load fails.
 */
open class SplashActivity : LocalizedActivity() {
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(build())
        ThemeManager.applyScreen(this)

        // The session as LoginActivity.enter stores it.
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        val dns = prefs.getString("DNS", "").orEmpty()
        val user = prefs.getString("USER", "").orEmpty()
        val pass = prefs.getString("PASS", "").orEmpty()
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return goTo(LoginActivity::class.java)

        val repository = LpVisionApp.getInstance().repository
        // A restored session skips sign-in, which is where the panel's message, wallpaper and
        // self-registration flag are otherwise loaded.
        repository.getPanelConfig {}
        lifecycleScope.launch {
            // One attempt: the repository uses its disk cache when it has one and refreshes it
            // later in the background. Its steps swallow errors, so a load that brought no live
            // channel (the repository's own test of a usable catalogue) counts as failed.
            val loaded = try {
                repository.preloadAllDataSequentially(dns, user, pass) { step, total ->
                    // Network steps report from an IO thread.
                    runOnUiThread { show(step, total) }
                }
                DataHolder.liveStreams.isNotEmpty()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                false
            }
            goTo(if (loaded) HomeActivity::class.java else LoginActivity::class.java)
        }
    }

    private fun build(): View {
        val ui = ScreenUi(this)
        status = ui.text(getString(R.string.l10n_loading), 16f).apply {
            gravity = Gravity.CENTER
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(ui.dp(18), ui.dp(14), ui.dp(18), ui.dp(10))
        }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            tag = "splash_progress"
            progressTintList = ColorStateList.valueOf(ThemeManager.focusColor)
        }
        return ui.column().apply {
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.ino_screen_background)
            addView(ui.icon(R.drawable.lp_logo), LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)))
            addView(ui.text(getString(R.string.app_name), 26f, true).apply { gravity = Gravity.CENTER })
            addView(status)
            addView(progress, LinearLayout.LayoutParams(ui.dp(260), ui.dp(6)))
        }
    }

    private fun show(step: Int, total: Int) {
        progress.max = total
        progress.progress = step
        status.text = getString(R.string.l10n_loading_progress, step, total)
    }

    private fun goTo(screen: Class<*>) {
        startActivity(DeviceMode.route(this, Intent(this, screen)))
        finish()
    }
}
