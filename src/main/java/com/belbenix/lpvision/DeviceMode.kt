/*
 * Keeps the mobile or TV choice in the `appearance` preferences and applies it to activities.
 * `isTv` returns the saved value, falling back to hardware detection when nothing is saved.
 * `route` swaps an intent between paired phone and TV activity classes to match, `restart`
 * relaunches the current activity through that routing, and `apply` sets the screen orientation.
 * `choose` shows `DeviceChooser` and saves the result before running the caller's callback.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration

object DeviceMode {
    private fun prefs(context: Context) = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    /**
     * This is true once any value has been stored under `device_mode`, regardless of what that
     * value is.
     */
    fun chosen(context: Context): Boolean = prefs(context).contains("device_mode")

    /**
     * Any saved string other than `tv` or `mobile`, or no saved string at all, falls through to
     * detection.
     */
    fun isTv(context: Context): Boolean {
        val saved = prefs(context).getString("device_mode", null)
        return when (saved) {
            "tv" -> true
            "mobile" -> false
            else -> detectedTv(context)
        }
    }

    fun detectedTv(context: Context): Boolean {
        val packageManager = context.packageManager
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The device counts as TV if any single check passes, including the lack of a touchscreen.
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature("android.hardware.type.television") ||
            !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    fun save(context: Context, tv: Boolean) {
        prefs(context).edit().putString("device_mode", if (tv) "tv" else "mobile").apply()
    }

    fun route(context: Context, intent: Intent): Intent {
        // Intents without an explicit component, or aimed at another package, are returned
        // unchanged.
        val target = intent.component ?: return intent
        if (target.packageName != context.packageName) return intent
        val phone = mapOf(
            LoginActivity::class.java to TvLoginActivity::class.java,
            SplashActivity::class.java to TvSplashActivity::class.java,
            HomeActivity::class.java to TvHomeActivity::class.java,
            SettingsActivity::class.java to TvSettingsActivity::class.java,
            UpdateActivity::class.java to TvUpdateActivity::class.java
        )
        // The entry matches whether the target is the phone class or its TV twin, so routing works
        // in both directions.
        val routed = phone.entries.firstOrNull {
            target.className == it.key.name || target.className == it.value.name
        } ?: return intent
        // For example, a `HomeActivity` intent with TV mode active becomes a copy of the intent
        // aimed at `TvHomeActivity`; if the target already matches the mode, the original intent
        // is returned.
        val desired = if (isTv(context)) routed.value else routed.key
        if (target.className == desired.name) return intent
        return Intent(intent).setClass(context, desired)
    }

    fun restart(activity: Activity) {
        // Settings relaunches into a new, cleared task instead of calling `finish()`.
        if (activity is SettingsActivity) {
            activity.startActivity(
                route(activity, Intent(activity.intent))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // Other activities start a routed copy of their own launch intent and then finish
        // themselves.
        activity.startActivity(route(activity, Intent(activity.intent)))
        activity.finish()
    }

    fun apply(activity: Activity) {
        // Nothing is applied to `LaunchActivity`, before any choice is saved, or to activities
        // whose class name ends in `PreviewActivity`.
        if (activity is LaunchActivity || !chosen(activity)) return
        if (activity.javaClass.simpleName.endsWith("PreviewActivity")) return
        val flexible = activity is HomeActivity || activity is LoginActivity ||
            activity is SplashActivity || activity is SettingsActivity ||
            activity is UpdateActivity || activity is VpnSettingsActivity ||
            activity is SportsActivity || activity is ContinueWatchingActivity ||
            activity is MovieCategoryActivity || activity is SeriesCategoryActivity
        // TV mode locks landscape. Otherwise, the listed activities may rotate freely, and all
        // others follow the sensor between landscape orientations only.
        val orientation = when {
            isTv(activity) -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            flexible -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        // The orientation is set only when it differs from the current request.
        if (activity.requestedOrientation != orientation) {
            activity.requestedOrientation = orientation
        }
    }

    fun choose(activity: Activity, firstLaunch: Boolean = false, onChosen: () -> Unit) {
        DeviceChooser.show(activity, firstLaunch) { tv ->
            save(activity, tv)
            onChosen()
        }
    }
}
