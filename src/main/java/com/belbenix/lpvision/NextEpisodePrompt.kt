/*
 * Runs a ten-second countdown on a main-thread Handler that reposts a tick every second, and runs
 * the next callback when the countdown ends or the positive button is pressed. show() first
 * dismisses any earlier prompt. Identity checks against the shared dialog field stop a stale tick
 * or dismiss listener from acting on a newer dialog.
 */
package com.belbenix.lpvision

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Countdown prompt that runs the next episode when it reaches zero or is confirmed. */
class NextEpisodePrompt(private val activity: AppCompatActivity) {
    private val handler = Handler(Looper.getMainLooper())
    private var dialog: AlertDialog? = null

    fun show(next: () -> Unit) {
        dismiss()
        var seconds = 10
        // Makes sure next runs at most once if the button press and the final tick both reach
        // play.
        var consumed = false
        fun play() {
            if (consumed) return
            consumed = true
            // The prompt is closed before next runs.
            dismiss()
            next()
        }
        lateinit var shown: AlertDialog
        shown = VisionDialogs.builder(activity)
            .setTitle(R.string.l10n_next_episode)
            .setMessage(activity.getString(R.string.l10n_cw_next_countdown, seconds))
            .setPositiveButton(R.string.l10n_next_episode) { _, _ -> play() }
            .setNegativeButton(R.string.l10n_cancel) { _, _ -> dismiss() }
            .create()
        dialog = shown
        shown.setOnDismissListener {
            // show() or dismiss() may already have cleared or replaced the field, so only this
            // dialog's own reference and countdown are cleared.
            if (dialog === shown) {
                handler.removeCallbacksAndMessages(null)
                dialog = null
            }
        }
        shown.show()
        val tick = object : Runnable {
            override fun run() {
                // Ticking stops once this dialog is no longer the current one or the activity is
                // going away.
                if (dialog !== shown || activity.isFinishing || activity.isDestroyed) return
                // Counts from 10: nine ticks show 9 down to 1, and the tenth, at about ten
                // seconds, reaches 0 and plays.
                if (--seconds <= 0) play()
                else {
                    shown.setMessage(activity.getString(R.string.l10n_cw_next_countdown, seconds))
                    handler.postDelayed(this, 1_000L)
                }
            }
        }
        handler.postDelayed(tick, 1_000L)
    }

    fun dismiss() {
        handler.removeCallbacksAndMessages(null)
        // The field is cleared before dismissing, so the dismiss listener's identity check fails
        // and leaves the field alone.
        dialog.also { dialog = null }?.dismiss()
    }
}
