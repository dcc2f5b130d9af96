/*
 * Drives a first launch from the launcher: the device-type screen appears, choosing Mobile stores
 * "mobile" as device_mode in the appearance preferences, and the app moves on.
 */
package com.belbenix.lpvision

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstLaunchAsksPhoneOrTvThenGoesOnToTheSplash() {
        val driver = Driver().launch()
        assertTrue(driver.current is LaunchActivity)
        assertTrue(driver.shows("Choose your device"))
        driver.click("Mobile")
        val mode = driver.app.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("device_mode", null)
        assertEquals("mobile", mode)
        // Either the splash or the sign-in screen ends the wait.
        driver.until { current is SplashActivity || current is LoginActivity }
    }
}
