/*
 * Checks a remote service for a newer release, keeps the last accepted release in shared
 * preferences, and opens UpdateActivity when the user should see it. At startup, beforeStartup
 * fetches metadata, or falls back to the cache. It then either calls ready or opens the gate and
 * stores a continuation that detachGate runs when the gate closes. Afterwards, onResume and
 * onPause track the foreground activity, and a main-looper poll re-checks every five minutes.
 * fetch reads size-bounded JSON and validates it; download streams the APK into app storage and
 * verify compares it with the metadata and the installed app.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl

object AppUpdates {
    /**
     * Must end with a slash: fetch appends a file name to it, and downloadUrl resolves relative
     * URLs against it and compares paths with it.
     */
    const val BASE = "https://updates.example/SLIMPLAYER/panel/"
    /**
     * 250 MiB, or 262,144,000 bytes; this caps both the advertised size_bytes and the bytes
     * download will accept.
     */
    const val MAX_BYTES = 250L * 1024 * 1024
    private const val PREFS = "app_updates"
    private const val KEY = "release"
    /**
     * 300,000 ms, used both as the poll period and as the minimum gap between automatic checks.
     */
    private const val CHECK_MS = 5 * 60 * 1000L
    /**
     * 43,200,000 ms, the length of one deferral written by defer.
     */
    private const val DEFERRAL_MS = 12 * 60 * 60 * 1000L
    private const val APP_V2 = 2L
    private const val PACKAGE = "com.belbenix.slimplayer.debug"
    private val gson = Gson()
    /**
     * Redirects are disabled, so a response must come from the exact URL requested; the 10 minute
     * call timeout bounds a whole APK download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /** Client for update metadata requests; each call still gets its own 10 second timeout. */
    internal var metadataClient: OkHttpClient = client
    /**
     * Set only after a fetch succeeds. Because it starts at zero, the first automatic check is
     * never throttled.
     */
    private var lastCheck = 0L
    /**
     * Stops check from launching overlapping fetches; the finally block in check resets it.
     */
    private var checking = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var resumed = WeakReference<Activity?>(null)
    private var gate = WeakReference<UpdateActivity?>(null)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself on every run, even with no resumed activity; only onPause for the tracked
     * activity, or the next onResume, removes it.
     */
    private val poll = object : Runnable {
        override fun run() {
            resumed.get()?.let { check(it) }
            handler.postDelayed(this, CHECK_MS)
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing, unparsable or invalid stored value gives null, and so does a release whose
     * version_code is not above APP_V2.
     */
    fun cached(context: Context): AppRelease? = try {
        gson.fromJson(prefs(context).getString(KEY, ""), AppRelease::class.java)
            ?.takeIf { valid(it) && it.version_code > APP_V2 }
    } catch (_: Exception) { null }

    /**
     * Passing null removes the key, so cached then returns null.
     */
    fun remember(context: Context, release: AppRelease?) {
        prefs(context).edit().apply {
            if (release == null) remove(KEY) else putString(KEY, gson.toJson(release))
        }.apply()
    }

    /**
     * Any exception thrown while reading the fields counts as invalid. Rules: version_code is 1 to
     * 2,100,000,000; id is 32 lowercase hex characters; sha256 is 64 hex characters in either
     * case; size is 1 KiB up to MAX_BYTES.
     */
    fun valid(release: AppRelease): Boolean = try {
        release.package_name == PACKAGE && release.version_code in 1..2_100_000_000L &&
            release.id.matches(Regex("[a-f0-9]{32}")) &&
            release.sha256.matches(Regex("[a-fA-F0-9]{64}")) &&
            release.size_bytes in 1024L..MAX_BYTES && release.version_name.isNotBlank() &&
            release.version_name.length <= 100 && release.notes.length <= 4000 &&
            downloadUrl(release) != null
    } catch (_: Exception) { false }

    /**
     * apk_url may be relative. For example, "updates-download.php?id=" plus the id resolves under
     * BASE and passes, while any other host, port, path or id gives null.
     */
    fun downloadUrl(release: AppRelease): String? {
        val base = BASE.toHttpUrl()
        val url = base.resolve(release.apk_url) ?: return null
        return url.takeIf {
            it.scheme == "https" && it.host == base.host && it.port == base.port &&
                it.username.isEmpty() && it.password.isEmpty() &&
                it.encodedPath == base.encodedPath + "updates-download.php" &&
                it.queryParameter("id") == release.id
        }?.toString()
    }

    suspend fun fetch(
        transport: OkHttpClient = metadataClient
    ): AppRelease? = withContext(Dispatchers.IO) {
        // The timestamp parameter and the no-cache header keep intermediate caches from serving a
        // stale answer.
        val url = "${BASE}updates-api.php".toHttpUrl().newBuilder()
            .addQueryParameter("t", System.currentTimeMillis().toString()).build()
        val request = Request.Builder().url(url)
            .header("Cache-Control", "no-cache, no-store").build()
        // This call's own timeout replaces the client's 10 minute call timeout.
        val response = transport.newCall(request).apply {
            timeout().timeout(10, TimeUnit.SECONDS)
        }.execute()
        response.use {
            if (!it.isSuccessful) error("Update service unavailable (HTTP ${it.code}). Try again later.")
            val body = it.body
                ?: error("The update service returned an empty response.")
            val bytes = body.byteStream().use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // Reading stops once more than 65,536 bytes have been collected, so at most 69,632
                // bytes are held before the size check rejects the body.
                while (output.size() <= 64 * 1024) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            if (bytes.size > 64 * 1024) error("Invalid update response.")
            val root = JsonParser.parseString(bytes.toString(Charsets.UTF_8)).asJsonObject
            if (!root.has("update")) error("Invalid update response.")
            // An explicit JSON null means no release is published, whereas a missing key is an
            // error.
            if (root.get("update").isJsonNull) return@use null
            // An invalid release throws; a valid one whose version_code is not above APP_V2
            // becomes null through the takeIf below.
            gson.fromJson(root.get("update"), AppRelease::class.java).also { release ->
                if (!valid(release)) error("The published update information is invalid.")
            }
        }?.takeIf { it.version_code > APP_V2 }
    }

    fun onResume(activity: Activity) {
        if (activity is LaunchActivity || activity is UpdateActivity ||
            activity is SplashActivity || activity is LoginActivity ||
            activity.javaClass.simpleName.endsWith("PreviewActivity")) return

        // Restarting the poll places the next tick a full CHECK_MS after this resume.
        resumed = WeakReference(activity)
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, CHECK_MS)
        // A cached mandatory release is shown at once with no network call. show returns Unit, so
        // the elvis runs check only when nothing was shown.
        cached(activity)
            ?.takeIf { it.mandatory }
            ?.let { show(activity, it) }
            ?: check(activity)
    }

    /** Loads the latest release, then either shows the update gate or calls [ready]. */
    fun beforeStartup(
        activity: Activity,
        load: suspend () -> AppRelease? = { fetch() },
        ready: () -> Unit
    ) {
        // The weak reference keeps the pending coroutine from holding the activity, and the
        // application context keeps preferences usable after it dies.
        val host = WeakReference(activity)
        val appContext = activity.applicationContext
        scope.launch {
            // A successful load is remembered even when it is null, which clears the cache; a
            // failed load falls back to the cached release.
            val release = try {
                load().also {
                    remember(appContext, it)
                    lastCheck = System.currentTimeMillis()
                }
            } catch (_: Exception) {
                cached(appContext)
            }
            // If the activity is finishing or gone, neither ready nor the gate runs.
            val target = host.get()?.takeUnless { it.isFinishing || it.isDestroyed } ?: return@launch
            when {
                release == null -> ready()
                !release.mandatory && deferred(appContext, release) -> ready()
                else -> {
                    // detachGate runs this when the gate closes. The guard skips ready if the
                    // startup activity died in the meantime.
                    startupContinuation = {
                        if (!target.isFinishing && !target.isDestroyed) ready()
                    }
                    show(target, release)
                }
            }
        }
    }

    internal fun attachGate(activity: UpdateActivity) {
        gate = WeakReference(activity)
        // The launch has completed, so show may launch again later if this gate goes away.
        gatePending = false
    }

    internal fun detachGate(activity: UpdateActivity) {
        // The identity check stops an old instance that detaches late from clearing a newer gate.
        if (gate.get() !== activity) return
        gate.clear()
        gatePending = false
        // The continuation is cleared before it is invoked, so it runs at most once. It is skipped
        // on a configuration change, because the recreated gate attaches again.
        if (!activity.isChangingConfigurations) startupContinuation?.also { startupContinuation = null }?.invoke()
    }

    /**
     * The deferral covers only that exact version_code and only until deferred_until, so a newly
     * published code is shown despite an earlier deferral.
     */
    private fun deferred(context: Context, release: AppRelease): Boolean =
        prefs(context).getLong("deferred_code", 0L) == release.version_code &&
            System.currentTimeMillis() < prefs(context).getLong("deferred_until", 0L)

    fun onPause(activity: Activity) {
        // A pause from an activity that is no longer the tracked one leaves polling running.
        if (resumed.get() === activity) {
            resumed.clear()
            handler.removeCallbacks(poll)
        }
    }

    fun check(activity: Activity, manual: Boolean = false) {
        // A manual check bypasses the time throttle but not the in-flight guard.
        if (checking || (!manual && System.currentTimeMillis() - lastCheck < CHECK_MS)) return
        checking = true
        scope.launch {
            try {
                val release = fetch()
                val appContext = activity.applicationContext
                // On failure these steps are skipped, so lastCheck stays old and the next
                // automatic check may retry immediately.
                remember(appContext, release)
                lastCheck = System.currentTimeMillis()
                // Results go to the currently resumed activity. A manual check falls back to its
                // caller if that caller is still alive.
                val target = resumed.get()
                    ?: activity.takeIf { manual && !it.isFinishing && !it.isDestroyed }
                if (target == null) return@launch
                // Manual checks ignore deferral, and they report an up-to-date state with a toast.
                if (release == null || (!manual && !release.mandatory && deferred(target, release))) {
                    if (manual) {
                        Toast.makeText(target, tr(R.string.l10n_latest_version), Toast.LENGTH_LONG).show()
                    }
                } else {
                    show(target, release)
                }
            } catch (_: Exception) {
                // Automatic checks fail silently; only manual ones tell the user.
                if (manual && !activity.isDestroyed) {
                    Toast.makeText(activity, tr(R.string.l10n_check_updates_failed), Toast.LENGTH_LONG).show()
                }
            } finally { checking = false }
        }
    }

    /**
     * True between startActivity and attachGate, so repeated show calls do not stack several gate
     * launches.
     */
    private var gatePending = false
    private var startupContinuation: (() -> Unit)? = null

    private fun show(activity: Activity, release: AppRelease) {
        if (activity.isFinishing || activity.isDestroyed || activity is UpdateActivity) return
        // Stored so that cached, and therefore onResume, can find this release later.
        remember(activity, release)
        // An existing live gate is updated in place instead of a second one being launched.
        gate.get()?.takeUnless { it.isFinishing || it.isDestroyed }?.let {
            it.applyPolicy(release)
            return
        }
        if (gatePending) return
        gatePending = true
        try {
            activity.startActivity(
                DeviceMode.route(activity, Intent(activity, UpdateActivity::class.java))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            )
        } catch (error: Exception) {
            // Cleared so that a later show can try again; the error still reaches the caller.
            gatePending = false
            throw error
        }
    }

    fun defer(context: Context, release: AppRelease) {
        // Mandatory releases cannot be deferred.
        if (release.mandatory) return
        prefs(context).edit()
            .putLong("deferred_code", release.version_code)
            .putLong("deferred_until", System.currentTimeMillis() + DEFERRAL_MS)
            .apply()
    }

    suspend fun download(
        context: Context,
        release: AppRelease,
        transport: OkHttpClient = client,
        progress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        if (!valid(release)) error("Invalid update information.")
        val directory = File(context.filesDir, "app-updates").apply { mkdirs() }
        val verified = File(directory, "${release.id}.apk")
        // A previously verified file is checked again before reuse; if that fails, it is deleted
        // and downloaded afresh.
        if (verified.isFile) {
            try {
                verify(context, verified, release)
                return@withContext verified
            } catch (_: Exception) {
                verified.delete()
            }
        }
        val partial = File(directory, "${release.id}.part")
        try {
            // The non-null assertion holds because valid, checked above, requires downloadUrl to
            // be non-null.
            val request = Request.Builder().url(downloadUrl(release)!!).build()
            transport.newCall(request).execute().use {
                if (!it.isSuccessful) error("Could not download the update (HTTP ${it.code}). Try again.")
                val body = it.body ?: error("Empty APK response.")
                // A length of -1 means unknown and skips this check; the byte limits in the loop
                // still apply.
                if (body.contentLength() >= 0 && body.contentLength() != release.size_bytes) {
                    error("The APK size does not match. Check for updates again.")
                }
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var total = 0L
                        var lastPercent = -1
                        while (true) {
                            // Cancellation is honoured between reads; the finally block then
                            // removes the partial file.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            if (total > release.size_bytes || total > MAX_BYTES) {
                                error("The APK is larger than expected.")
                            }
                            output.write(buffer, 0, read)
                            // For example, size 2,000,000 with 1,000,000 bytes read gives 50.
                            // Progress is reported only when the percentage changes, so at most
                            // 101 calls are made.
                            val percent = (total * 100 / release.size_bytes).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                withContext(Dispatchers.Main) { progress(percent) }
                            }
                        }
                    }
                }
            }
            // Verifying before the rename means the final name only ever holds checked content.
            verify(context, partial, release)
            if (!partial.renameTo(verified)) error("Could not store the downloaded update.")
            partial.delete()
            verified
        } finally { partial.delete() }
    }

    fun verify(context: Context, file: File, release: AppRelease) {
        // The cheap length check runs before hashing the whole file.
        if (file.length() != release.size_bytes) error("The download is incomplete. Please retry.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Formats the digest as lowercase hex; the comparison ignores case because valid accepts
        // uppercase.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (!actual.equals(release.sha256, ignoreCase = true)) {
            error("The APK checksum failed. Please retry the download.")
        }
        // API 28 and later use signing certificates; older versions use the deprecated signatures
        // flag.
        val flags = if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info = context.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: error("Android could not read this APK.")
        val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        // The archive must be this app's package, and its code and name must match the metadata;
        // the code must also exceed APP_V2.
        if (info.packageName != context.packageName ||
            code != release.version_code || code <= APP_V2 ||
            info.versionName != release.version_name
        ) error("The APK package or version does not match this update.")
        // Missing application info is treated as Int.MAX_VALUE, so the APK is rejected.
        if ((info.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) > Build.VERSION.SDK_INT) {
            error("This update needs a newer Android version.")
        }
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        val archiveSigners = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        val installedSigners = if (Build.VERSION.SDK_INT >= 28) {
            current.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") current.signatures
        }
        // The signer sets are compared without regard to order, and a null or empty list on either
        // side rejects the APK.
        if (archiveSigners.isNullOrEmpty() || installedSigners.isNullOrEmpty() ||
            archiveSigners.toSet() != installedSigners.toSet()
        ) {
            error("The APK uses a different signing key. Ask the administrator for a compatible update.")
        }
    }
}
