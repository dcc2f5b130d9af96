/*
 * Base activity that applies the app language and debounces in-app navigation. attachBaseContext
 * wraps the context and records the language it used, and onResume recreates the activity if the
 * setting has changed since then. An in-app launch opens a 750 ms window, during which further
 * launches are dropped; onResume clears that window.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock

import androidx.appcompat.app.AppCompatActivity

open class LocalizedActivity : AppCompatActivity() {
    /**
     * Holds the value from AppLanguage.current at attach time, which onResume compares against.
     */
    private var displayedLanguage = ""
    private var navigationUntil = 0L

    protected val navigationPending: Boolean
        get() = SystemClock.uptimeMillis() < navigationUntil

    // Drops repeated in-app launches fired within a short window of each other.
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // Only plain starts with requestCode -1 are debounced, and only when they target this
        // package and don't clear the task; everything else passes straight through.
        if (requestCode == -1 && intent.component?.packageName == packageName && (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            if (isFinishing || isDestroyed || navigationPending) return
            navigationUntil = SystemClock.uptimeMillis() + 750L
            try {
                super.startActivityForResult(intent, requestCode, options)
            } catch (error: RuntimeException) {
                // The window is reset on failure so that the next attempt isn't silently dropped.
                navigationUntil = 0L
                throw error
            }
            return
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun attachBaseContext(newBase: Context) {
        displayedLanguage = AppLanguage.current(newBase)
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        // Clearing the window here lets navigation work again as soon as the activity is back in
        // front.
        navigationUntil = 0L
        if (displayedLanguage != AppLanguage.current(this)) recreate()
    }
}
