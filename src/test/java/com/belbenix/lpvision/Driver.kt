package com.belbenix.lpvision

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowVpnService
import stubs.StandIns
import java.io.File
import java.time.Duration

/**
 * Runs the app in Robolectric as Android would: starts the launcher activity, follows every
 * activity the app starts or finishes, runs the main looper while background work answers, and
 * reads, clicks, types and photographs what the windows show.
 */
class Driver {
    val app = RuntimeEnvironment.getApplication() as LpVisionApp
    private val stack = mutableListOf<ActivityController<out Activity>>()
    val current: Activity get() = stack.last().get()

    /** Intents for other apps' screens (VPN consent, system settings, the installer), which cover this one. */
    val outside = mutableListOf<Intent>()

    /** The app's running services by class, one instance each, as Android keeps them. */
    val services = mutableMapOf<String, ServiceController<out Service>>()

    // Android keeps the key an installed app was signed with: the build's (StandIns.signingKey).
    init { installedSigner(Signature(StandIns.signingKey().certificate.encoded)) }

    fun installedSigner(signer: Signature) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
    }

    fun launch(): Driver {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return open(intent)
    }

    fun open(intent: Intent): Driver {
        val component = intent.component ?: Intent(intent).resolveActivity(app.packageManager)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component!!.className) as Class<out Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.pause().stop().destroy() }
            stack.clear()
        }
        stack.lastOrNull()?.pause()
        val previous = stack.lastOrNull()
        stack += Robolectric.buildActivity(type, intent).setup()
        previous?.stop()
        return settle()
    }

    /** Runs the main looper for about [millis] of clock and real time, following navigation. */
    fun settle(millis: Long = 600): Driver {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runServices()
            val next = shadowOf(app).nextStartedActivity
            if (next != null && (next.component ?: next.resolveActivity(app.packageManager))?.packageName != app.packageName) {
                outside += next
                stack.last().pause().stop()
                continue
            }
            if (next != null) return open(next)
            if (stack.isNotEmpty() && current.isFinishing) {
                stack.removeAt(stack.lastIndex).pause().stop().destroy()
                stack.lastOrNull()?.restart()?.resume()
                continue
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return this
    }

    /** Hands each service intent the app started to its running instance; those that stopped themselves end. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    /** Settles until [check] holds, for up to [seconds]. */
    fun until(seconds: Int = 15, check: Driver.() -> Boolean): Driver {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows:\n${text()}" }
            settle(200)
        }
        return this
    }

    /** Root views of every shown window, bottom first: activities, then dialogs and popups. */
    @Suppress("UNCHECKED_CAST")
    fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // Windows are listed in the order they were added; an activity's own window sits lowest.
        return views.filter { it.isShown }.sortedBy { (it.layoutParams as WindowManager.LayoutParams).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }
    }

    private fun all(view: View = roots().last()): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(all(view.getChildAt(i)))
    }

    private fun everywhere() = roots().asSequence().flatMap { all(it) }

    fun text(): String = everywhere().filter { it.isShown && it is TextView && it.text.isNotBlank() }
        .joinToString("\n") { (it as TextView).text.toString() }

    fun shows(text: String) = everywhere().any { it.isShown && it is TextView && it.text.toString().contains(text) }

    /** Clicks the topmost shown view that displays [text] (or whose description is it), once it shows. */
    fun click(text: String): Driver {
        fun find() = roots().reversed().firstNotNullOfOrNull { root ->
            all(root).lastOrNull {
                it.isShown && ((it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text)
            }
        }
        // A screen may still be loading it (the catalogue loads in timed steps): wait as a user would.
        val view = until(30) { find() != null }.let { find()!! }
        // A row of a dialog's list is clicked through its list, as a touch would.
        (view.parent as? AdapterView<*>)?.let { it.performItemClick(view, it.getPositionForView(view), 0) }?.let { return settle() }
        var target: View? = view
        while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
        (target ?: view).performClick()
        return settle()
    }

    fun clickId(id: Int): Driver {
        roots().reversed().firstNotNullOf { it.findViewById<View>(id) }.performClick()
        return settle()
    }

    /** Types into the [index]th shown text field, counting from the top window. */
    fun type(index: Int, value: String): Driver {
        val fields = all().filter { it.isShown && it is EditText }.toList()
        (fields[index] as EditText).setText(value)
        return settle(100)
    }

    /** In the system screen the app opened, the user lets it install apps, then comes back. */
    fun allowInstalls(): Driver {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return comeBack()
    }

    /** In the system's VPN consent the user allows the app's VPN, and the app gets that result. */
    fun allowVpn(): Driver {
        ShadowVpnService.setPrepareResult(null)
        shadowOf(current).receiveResult(outside.last(), Activity.RESULT_OK, null)
        return comeBack()
    }

    /** The user leaves another app's screen and this one shows again. */
    fun comeBack(): Driver {
        stack.last().restart().resume()
        return settle()
    }

    /** The back key, which the topmost window takes: a dialog over the screen before the screen. */
    fun back(): Driver {
        val top = roots().last()
        if ((top.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
            (current as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        } else for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        return settle()
    }

    /** Writes what the windows show to target/screens/[name].png and its text to [name].txt. */
    fun shot(name: String): File {
        val dir = File("target/screens").apply { mkdirs() }
        val metrics = app.resources.displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.BLACK) }
        for (root in roots()) {
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        File(dir, "$name.txt").writeText(text() + "\n")
        return File(dir, "$name.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    companion object {
        /** Begins behind the licence: the session LoginActivity.enter writes, on [dns]. */
        fun signedIn(context: Context, dns: String, user: String = "demo", pass: String = "demo123", tv: Boolean = false) {
            DeviceMode.save(context, tv)
            context.getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE).edit()
                .putString("DNS", dns).putString("USER", user).putString("PASS", pass)
                .putString("LOGIN_MODE", "USER").apply()
        }
    }
}
