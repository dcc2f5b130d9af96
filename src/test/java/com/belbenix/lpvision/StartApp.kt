package com.belbenix.lpvision

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StandIns

/**
 * README's start command: starts the stand-ins, then the app from its launcher, runs the steps
 * given in -Dsteps (";"-separated: "click TEXT", "type N TEXT", "back", "wait MS", "shot NAME", "allow installs")
 * and leaves target/screens/NAME.png and .txt of what the screen shows after each shot and at the
 * end. -Dsession=USER:PASS begins behind the licence, signed in to the provider stand-in, with
 * the licence endpoint not answering. -Dupdate=offered has the updates stand-in offer its release.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val driver = Driver()
        System.getProperty("session")?.takeIf { it.isNotBlank() }?.split(":")?.let { (user, pass) ->
            Driver.signedIn(driver.app, StandIns.providerBase, user, pass, System.getProperty("mode") == "tv")
            // Behind the licence, its endpoint not answering: the app's own rule keeps the session.
            StandIns.licenceSilent = true
        }
        if (System.getProperty("update") == "offered") StandIns.updateOffered = true
        driver.launch().settle(3000)
        for (step in System.getProperty("steps").orEmpty().split(";").map(String::trim).filter(String::isNotEmpty)) {
            val (verb, rest) = (step.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (verb) {
                // As a user waits for what to tap to show (a slow catalogue load, say).
                "click" -> driver.until(30) { shows(rest) }.click(rest)
                "type" -> rest.split(" ", limit = 2).let { driver.type(it[0].toInt(), it.getOrElse(1) { "" }) }
                "back" -> driver.back()
                "allow" -> driver.allowInstalls()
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
}
