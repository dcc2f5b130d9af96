/*
 * Builds the settings screen from SettingsScreen, then attaches handlers to two tiles it finds by
 * id and fills in the version label. Changing the PIN checks the typed current PIN against
 * ADULT_PASS in APP_PREFS before overwriting it. Clearing the cache empties Glide's memory and
 * disk caches and the repository's session cache. It then restarts the task at the splash so the
 * catalogue loads again.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts SettingsScreen and wires the tiles it leaves to its host by id. Its header's back arrow
 * already closes the screen.
 */
open class SettingsActivity : LocalizedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SettingsScreen(this).build())
        ThemeManager.applyScreen(this)
        // These lookups run after setContentView, so each id must be in the tree SettingsScreen
        // built; a missing one makes the call on it throw.
        findViewById<View>(R.id.btn_change_password).setOnClickListener { changePin() }
        findViewById<View>(R.id.btn_clear_cache).setOnClickListener { clearCache() }
        // With a version name of 1.4 and code 14, the label reads "1.4 (14)".
        findViewById<TextView>(R.id.tv_version_code).text = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    }

    private fun changePin() {
        val prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE)
        val ui = ScreenUi(this)
        // Each field takes digits only and masks them as a password; the hint is a string resource
        // passed through tr.
        fun field(hint: Int) = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            this.hint = tr(hint)
        }
        val current = field(R.string.l10n_parental_pin)
        val replacement = field(R.string.l10n_new_pin)
        val form = ui.column().apply {
            setPadding(ui.dp(24), 0, ui.dp(24), 0)
            addView(current)
            addView(replacement)
        }
        VisionDialogs.builder(this)
            .setTitle(tr(R.string.l10n_parental_controls))
            .setView(form)
            .setPositiveButton(tr(R.string.l10n_ok)) { _, _ ->
                // Same default as the catalogue screens check against.
                val stored = prefs.getString("ADULT_PASS", "0000")
                // With nothing stored yet, typing 0000 passes this check, and an empty entry never
                // does.
                if (current.text.toString() != stored) {
                    Toast.makeText(this, tr(R.string.l10n_incorrect_pin), Toast.LENGTH_SHORT).show()
                } else {
                    // The new PIN is stored exactly as typed, and apply writes it in the
                    // background.
                    prefs.edit().putString("ADULT_PASS", replacement.text.toString()).apply()
                    Toast.makeText(this, tr(R.string.l10n_pin_changed), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(tr(R.string.l10n_cancel), null)
            .show()
    }

    private fun clearCache() {
        // Glide clears its memory cache only on the main thread, so this runs before the coroutine
        // moves to IO.
        Glide.get(this).clearMemory()
        lifecycleScope.launch {
            // Glide clears its disk cache only off the main thread.
            withContext(Dispatchers.IO) { Glide.get(applicationContext).clearDiskCache() }
            // This runs back on the main thread once the disk cache is cleared, and before the
            // restart.
            LpVisionApp.getInstance().repository.clearLocalSessionCache(this@SettingsActivity)
            // That also empties the catalogue in memory, so the app starts again from the splash,
            // which loads it afresh.
            startActivity(
                DeviceMode.route(this@SettingsActivity, Intent(this@SettingsActivity, SplashActivity::class.java))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
