package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.StandIns

/**
 * README's start command: starts the stand-ins, then the app from its launcher, runs the steps
 * given in -Dsteps (";"-separated: "click TEXT", "type N TEXT", "back", "wait MS", "shot NAME", "allow installs", "allow vpn")
 * and leaves target/screens/NAME.png and .txt of what the screen shows after each shot and at the
 * end. -Dsession=USER:PASS begins behind the licence, signed in to the provider stand-in, with
 * the licence endpoint not answering. -Dupdate=offered has the updates stand-in offer its release.
 * -Dmode=tv runs in a TV's configuration. -Dopen=ActivityName then starts that screen with
 * -Dextras="key=value;…", as `am start` would, and the steps run on it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val tv = System.getProperty("mode") == "tv"
        // A TV: a landscape 1080p screen (960 x 540 dp at xhdpi) in television UI mode.
        if (tv) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi")
        val driver = Driver()
        val session = System.getProperty("session")?.takeIf { it.isNotBlank() }
        val signedIn = session != null
        session?.split(":")?.let { (user, pass) ->
            Driver.signedIn(driver.app, StandIns.providerBase, user, pass, tv)
            // Behind the licence, its endpoint not answering: the app's own rule keeps the session.
            StandIns.licenceSilent = true
        }
        if (System.getProperty("update") == "offered") StandIns.updateOffered = true
        val open = System.getProperty("open")?.takeIf { it.isNotBlank() }
        // A signed-in app runs first, as on a device where it was started, and the steps (or the
        // named screen) begin once its catalogue has loaded; otherwise the named screen starts a
        // fresh process.
        if (open == null || signedIn) driver.launch().settle(3000)
        if (signedIn) driver.until(120) { current !is SplashActivity }
        open?.let { driver.open(outsideIntent(driver.app, it)).settle(3000) }
        for (step in list("steps")) {
            val (verb, rest) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                "click" -> driver.click(rest)
                "type" -> rest.split(" ", limit = 2).let { driver.type(it[0].toInt(), it.getOrElse(1) { "" }) }
                "back" -> driver.back()
                "allow" -> if (rest == "vpn") driver.allowVpn() else driver.allowInstalls()
                "wait" -> driver.settle(rest.toLong())
                "shot" -> println("Screen: " + driver.shot(rest))
                else -> error("Unknown step: $step")
            }
            driver.settle(1500)
        }
        val file = driver.shot("screen")
        println("Screen of ${driver.current.javaClass.simpleName}: $file\n${driver.text()}")
        driver.outside.forEach { println("Handed to another app: $it") }
    }

    /** The entries of a ";"-separated property (-Dsteps, -Dextras). */
    private fun list(property: String) = System.getProperty(property).orEmpty().split(";").map(String::trim).filter(String::isNotEmpty)

    /** What `am start -n` sends: the named activity with -Dextras typed as the activity reads them. */
    private fun outsideIntent(context: Context, name: String): Intent {
        val intent = Intent().setClassName(context, if ('.' in name) name else "com.belbenix.lpvision.$name")
        for (pair in list("extras")) {
            val (key, raw) = pair.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" }.replace("{provider}", StandIns.providerBase) }
            when {
                raw == "true" || raw == "false" -> intent.putExtra(key, raw.toBoolean())
                // The one extra of these screens read as a long (PlayerActivity's start position).
                raw.toLongOrNull() != null && key == PlayerActivity.EXTRA_START_POSITION -> intent.putExtra(key, raw.toLong())
                raw.toIntOrNull() != null -> intent.putExtra(key, raw.toInt())
                else -> intent.putExtra(key, raw)
            }
        }
        return intent
    }
}
