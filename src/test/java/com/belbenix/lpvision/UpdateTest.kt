package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.provider.Settings
import android.widget.ProgressBar
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

/** Issue 8, job 3: in-app updates against the updates stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Clears both switches after every test, so a release offered or made mandatory here does not
     * reach the next test's update check.
     */
    @After fun modes() { StandIns.updateOffered = null; StandIns.updateMandatory = null }

    private val checkUpdates = "Check for updates"

    @Test
    fun checkFromSettingsDownloadsVerifiesAndHandsTheReleaseToTheInstaller() {
        val driver = settings()
        // With no release offered, the check ends in a toast instead of opening the update screen.
        driver.click(checkUpdates).until { ShadowToast.getTextOfLatestToast() == "You have the latest version." }

        StandIns.updateOffered = true
        // The same click, once a release is offered, opens UpdateActivity; the wait ends only when
        // its Update now button is visible.
        driver.click(checkUpdates).until { current is UpdateActivity && shows("Update now") }
        assertTrue(driver.shows("Update available") && driver.shows("Slim Player  1.0.2"))
        assertTrue(driver.shows("Faster channel switching"))

        // Cleared so the download request checked below can only come from Update now.
        StandIns.clearRequests()
        driver.click("Update now").until { outside.isNotEmpty() }
        // The release the check stored; its id names both the download request and the saved APK
        // file.
        val release = AppUpdates.cached(driver.app)!!
        assertTrue(StandIns.requests.any { it.endsWith("/updates-download.php?id=${release.id}") })
        // The progress bar sits in the topmost window and must read 100 once the download has
        // finished.
        assertEquals(100, driver.roots().last().findViewWithTag<ProgressBar>("update_progress").progress)
        // Verified, but this app may not install apps yet: the system screen to allow it opens.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, driver.outside.last().action)
        assertTrue(driver.shows("Allow installing apps from this source"))

        // Granting the permission leads to the second outside intent, the install hand-off itself.
        driver.allowInstalls().until { outside.size == 2 }
        val install = driver.outside.last()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets read access to the content URI, because the APK sits in the app's
        // private filesDir.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(driver.app.filesDir, "app-updates/${release.id}.apk")
        // Reading the URI back through the content resolver proves that it serves exactly the
        // bytes of the stored APK.
        val handed = driver.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertTrue(handed.contentEquals(apk.readBytes()))
        assertTrue(driver.shows("Confirm the installation to finish the update."))

        // The file passes only as this exact release, signed with the installed app's key.
        fun refusal(release: AppRelease) = runCatching { AppUpdates.verify(driver.app, apk, release) }.exceptionOrNull()?.message
        // The same file checked against a release with another version name is refused with the
        // package-or-version message.
        assertEquals("The APK package or version does not match this update.", refusal(release.copy(version_name = "1.0.3")))
        // Changing the installed app's signer makes the APK's key differ, so the unchanged release
        // now fails on signature.
        driver.installedSigner(Signature("00ff"))
        assertEquals("The APK uses a different signing key. Ask the administrator for a compatible update.", refusal(release))
        driver.comeBack().click("Later").until { current is SettingsActivity }
    }

    @Test
    fun aMandatoryUpdateOnTvCannotBePostponedUntilTheServiceMakesItOptional() {
        StandIns.updateOffered = true
        // Both switches are set before settings opens, so the first check already sees a mandatory
        // release.
        StandIns.updateMandatory = true
        val driver = settings(tv = true)
        driver.click(checkUpdates).until { current is TvUpdateActivity && shows("Update now") }
        // A mandatory release offers no Later button, and Back below leaves the screen in place.
        assertTrue(driver.shows("Update required") && !driver.shows("Later"))
        driver.back()
        assertTrue(driver.current is TvUpdateActivity)
        val prefs = driver.app.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        // Deferring a mandatory release stores nothing under deferred_code.
        AppUpdates.defer(driver.app, AppUpdates.cached(driver.app)!!)
        assertFalse(prefs.contains("deferred_code"))

        // The screen asks again every 15 seconds; an optional release may be put off.
        StandIns.updateMandatory = false
        // Thirty seconds covers at least one recheck, after which the now-optional release shows
        // Later.
        driver.until(30) { shows("Later") }
        driver.click("Later").until { current is TvSettingsActivity }
        // Later stores the release's version code, 3 here, and a deferral end that lies in the
        // future.
        assertEquals(3L, prefs.getLong("deferred_code", 0))
        assertTrue(prefs.getLong("deferred_until", 0) > System.currentTimeMillis())
    }

    @Test
    fun aReleaseMustBeWellFormedAndItsFileMustMatch() {
        val id = "0123456789abcdef0123456789abcdef"
        // A 32-hex-character id, a 64-hex-character sha256 and a relative apk_url carrying the
        // same id make this release valid.
        val good = AppRelease(id, "com.belbenix.slimplayer.debug", 3, "1.0.2", 4096, "ab".repeat(32), false, "", "updates-download.php?id=$id")
        assertTrue(AppUpdates.valid(good))
        // The relative apk_url is resolved against the updates service's base over https.
        assertEquals("https://updates.example/SLIMPLAYER/panel/updates-download.php?id=$id", AppUpdates.downloadUrl(good))
        // Each copy breaks one rule: another package, a malformed id, a short hash, a size of 1000
        // or one above MAX_BYTES, a blank version name, another host, plain http, another script,
        // or a download id that differs from the release id.
        listOf(
            good.copy(package_name = "com.other.app"), good.copy(id = "XYZ"), good.copy(sha256 = "12"),
            good.copy(size_bytes = 1000), good.copy(size_bytes = AppUpdates.MAX_BYTES + 1), good.copy(version_name = " "),
            good.copy(apk_url = "https://elsewhere.example/SLIMPLAYER/panel/updates-download.php?id=$id"),
            good.copy(apk_url = "http://updates.example/SLIMPLAYER/panel/updates-download.php?id=$id"),
            good.copy(apk_url = "updates-api.php?id=$id"), good.copy(apk_url = "updates-download.php?id=" + "f".repeat(32)),
        ).forEach { assertFalse(it.toString(), AppUpdates.valid(it)) }

        // Only a valid release newer than this build (2) is kept.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Version code 2 is not newer than the build, so nothing is kept; 3 is newer and is
        // cached.
        AppUpdates.remember(app, good.copy(version_code = 2))
        assertNull(AppUpdates.cached(app))
        AppUpdates.remember(app, good)
        assertEquals(good, AppUpdates.cached(app))

        val file = File(app.cacheDir, "update.apk")
        fun refusal(bytes: ByteArray, release: AppRelease) =
            runCatching { file.writeBytes(bytes); AppUpdates.verify(app, file, release) }.exceptionOrNull()?.message
        val bytes = ByteArray(4096) { it.toByte() }
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The file must be exactly size_bytes long, so a 4000-byte prefix of the 4096 bytes is
        // refused as incomplete.
        assertEquals("The download is incomplete. Please retry.", refusal(bytes.copyOf(4000), good))
        assertEquals("The APK checksum failed. Please retry the download.", refusal(bytes, good))
        // An uppercase copy of the real digest passes the checksum, so the hex comparison ignores
        // case, and the refusal now comes from the bytes not being an APK.
        assertEquals("Android could not read this APK.", refusal(bytes, good.copy(sha256 = sha.uppercase())))
    }
}
