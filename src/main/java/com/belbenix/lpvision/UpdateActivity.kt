/*
 * Presents a pending app release in a dialog and walks it through re-fetch, download, verification
 * and handoff to the system package installer. onCreate builds the dialog from the cached release
 * and applyPolicy fills its labels and buttons. While the screen is resumed, a coroutine
 * re-fetches the policy every 15 seconds through refreshPolicy, and a changed release replaces the
 * shown one. The busy flag blocks overlapping update runs, policy swaps and postponing during a
 * download. awaitingPermission is saved across recreation, so onResume can resume install after
 * the user returns from the unknown-sources settings screen.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows an available app update, then downloads, verifies and installs it. */
internal open class UpdateActivity : LocalizedActivity() {
    private lateinit var release: AppRelease
    private lateinit var versionLabel: TextView
    private lateinit var releaseLabel: TextView
    private lateinit var notesLabel: TextView
    private lateinit var notesScroll: ScrollView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var dialog: AlertDialog
    /**
     * APK file for the current release; applyPolicy resets it to null whenever the release id or
     * sha256 changes, so a file built for an older release is not reused.
     */
    private var downloaded: File? = null
    private var busy = false
    /**
     * Set while the unknown-sources settings screen is open, so that onResume knows to retry
     * install on return.
     */
    private var awaitingPermission = false
    /**
     * Polling job started in onResume and cancelled in onPause, so at most one refresh loop runs
     * at a time.
     */
    private var policyRefresh: Job? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        AppUpdates.attachGate(this)
        val cached = AppUpdates.cached(this)
        // Without a cached release there is nothing to show, so the screen closes before any view
        // is built.
        if (cached == null) {
            finish()
            return
        }
        release = cached
        // Restores the flag written by onSaveInstanceState under the same "permission" key.
        awaitingPermission = state?.getBoolean("permission") ?: false

        val ui = ScreenUi(this)
        setContentView(ui.column().apply { setBackgroundResource(R.drawable.ino_screen_background) })
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // For mandatory releases, and during an update, back presses are consumed and do
                // nothing.
                if (!release.mandatory && !busy) postpone()
            }
        })

        val body = ui.column().apply {
            setPadding(ui.dp(24), 0, ui.dp(24), ui.dp(12))
        }
        val badge = ui.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            versionLabel = ui.text("", 16f, true, Color.WHITE)
            addView(versionLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = ui.dp(10)
            })
        }
        body.addView(badge)
        releaseLabel = ui.text("", 12f, false, ui.palette.secondary).apply {
            setPadding(0, ui.dp(10), 0, ui.dp(12))
        }
        body.addView(releaseLabel)
        notesLabel = ui.text("", 14f, false, Color.WHITE)
        notesScroll = ScrollView(this).apply { addView(notesLabel) }
        body.addView(notesScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(90)))
        status = ui.text(
            tr(
                if (release.mandatory) R.string.l10n_update_to_continue else R.string.l10n_next_version_ready
            ),
            13f,
            false,
            ui.palette.secondary
        ).apply {
            tag = "update_status"
            setPadding(0, ui.dp(8), 0, ui.dp(12))
        }
        body.addView(status)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            visibility = View.GONE
            tag = "update_progress"
            progressTintList = ColorStateList.valueOf(ThemeManager.focusColor)
        }
        body.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(6)))

        dialog = VisionDialogs.builder(this)
            .setTitle(
                tr(
                    if (release.mandatory) R.string.l10n_update_required else R.string.l10n_update_available
                )
            )
            .setView(body)
            .setCancelable(!release.mandatory)
            .setPositiveButton(tr(R.string.l10n_update_now), null)
            .setNegativeButton(tr(R.string.l10n_later), null)
            .create()
        // Setting the dialog to non-cancelable keeps this listener from firing for mandatory
        // releases; the mandatory check is a second guard.
        dialog.setOnCancelListener { if (!release.mandatory) postpone() }
        dialog.show()
        // This must run after show(), because applyPolicy reads the dialog buttons and AlertDialog
        // creates them only once the dialog is shown.
        applyPolicy(release)
        // The builder gets null listeners and the real ones are attached here, which keeps a click
        // from dismissing the dialog automatically.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            if (!release.mandatory && !busy) postpone()
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
            contentDescription = tr(R.string.l10n_update_now)
            setOnClickListener { update() }
            requestFocus()
        }
    }

    internal fun applyPolicy(fresh: AppRelease?) {
        // A null release means nothing is pending, so the cached entry is cleared and the screen
        // closes even while busy.
        if (fresh == null) {
            AppUpdates.remember(this, null)
            finish()
            return
        }
        // A running update keeps its release. Once the activity is finishing, the views are left
        // alone.
        if (busy || isFinishing || isDestroyed) return
        if (::release.isInitialized) {
            if (fresh.id == release.id) {
                // Same id with a different hash means the artifact was replaced, so the earlier
                // download must not be installed.
                if (fresh.sha256 != release.sha256) downloaded = null
            } else {
                downloaded = null
            }
        }
        release = fresh
        AppUpdates.remember(this, release)
        // Calls made before the dialog exists only store the release.
        if (!::dialog.isInitialized) return
        dialog.setTitle(
            tr(if (release.mandatory) R.string.l10n_update_required else R.string.l10n_update_available)
        )
        versionLabel.text = "Slim Player  ${release.version_name}"
        // Size shown in MiB with one decimal place, for example 15,728,640 bytes / 1,048,576 =
        // 15.0.
        releaseLabel.text = tr(
            R.string.l10n_release_size,
            String.format(AppLanguage.locale(this), "%.1f", release.size_bytes / 1_048_576.0),
            tr(if (release.mandatory) R.string.l10n_required_update else R.string.l10n_new_version)
        )
        notesLabel.text = release.notes
        notesScroll.visibility = if (release.notes.isBlank()) View.GONE else View.VISIBLE
        status.text = tr(
            if (release.mandatory) R.string.l10n_update_to_continue else R.string.l10n_next_version_ready
        )
        dialog.setCancelable(!release.mandatory)
        dialog.setCanceledOnTouchOutside(!release.mandatory)
        val later = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // Focus is read before Later is hidden, because hiding the focused button loses focus; it
        // then moves to the Update button.
        val focusedLater = later.hasFocus()
        later.visibility = if (release.mandatory) View.GONE else View.VISIBLE
        if (focusedLater && release.mandatory) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus()
        }
    }

    /**
     * The load parameter defaults to AppUpdates.fetch. A result equal to the current release
     * changes nothing. A null result differs from the non-null release, reaches applyPolicy and
     * closes the screen.
     */
    internal suspend fun refreshPolicy(load: suspend () -> AppRelease? = { AppUpdates.fetch() }) {
        if (busy) return
        try {
            val fresh = load()
            // An update may have started while the policy was loading; never replace the release during it.
            if (busy || isFinishing || isDestroyed || fresh == release) return
            applyPolicy(fresh)
        } catch (exception: CancellationException) {
            // Rethrowing lets the cancel in onPause stop the polling loop instead of the
            // cancellation being swallowed below.
            throw exception
        } catch (_: Exception) {
            // Failed policy checks keep the current release visible.
        }
    }

    private fun postpone() {
        // Records the deferral for this release before closing, so that AppUpdates can take it
        // into account.
        AppUpdates.defer(this, release)
        finish()
    }

    private fun update() {
        // Guards against double taps. busy stays true until the finally block, which also blocks
        // postpone and policy swaps.
        if (busy) return
        busy = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
        progress.visibility = View.VISIBLE
        progress.isIndeterminate = true
        status.text = tr(R.string.l10n_checking_release)
        lifecycleScope.launch {
            try {
                // The policy is fetched again right before downloading, so the release that gets
                // downloaded is the current one.
                val fresh = AppUpdates.fetch()
                AppUpdates.remember(this@UpdateActivity, fresh)
                if (fresh == null) {
                    finish()
                    return@launch
                }
                if (fresh != release) {
                    // applyPolicy returns early while busy, so the flag is lowered just for this
                    // call to let the newer release replace the shown one.
                    busy = false
                    applyPolicy(fresh)
                    busy = true
                }
                // The dialog cannot be dismissed mid-download, even for optional releases; the
                // finally block restores this.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                progress.isIndeterminate = false
                status.text = tr(R.string.l10n_downloading_update)
                // The progress bar max is 100, so the reported value is shown directly as a
                // percentage in the bar and the status text.
                downloaded = AppUpdates.download(this@UpdateActivity, release) { value ->
                    progress.progress = value
                    status.text = tr(R.string.l10n_download_progress, value)
                }
                progress.visibility = View.GONE
                status.text = tr(R.string.l10n_download_verified)
                // Any exception from verification or the installer launch inside install lands in
                // the catch below and shows the download-failed text.
                install()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                progress.visibility = View.GONE
                Log.w("AppUpdates", "Update download failed", exception)
                status.text = tr(R.string.l10n_download_failed)
            } finally {
                // This runs after success, failure or finish(). The isFinishing check skips the UI
                // reset once the screen is closing. The button offers Retry when no file was kept
                // and Install when one was.
                busy = false
                if (!isFinishing && !isDestroyed) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                        isEnabled = true
                        text = tr(
                            if (downloaded == null) R.string.l10n_retry_update else R.string.l10n_install_update
                        )
                        requestFocus()
                    }
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = true
                    dialog.setCancelable(!release.mandatory)
                    dialog.setCanceledOnTouchOutside(!release.mandatory)
                }
            }
        }
    }

    internal suspend fun install() {
        val apk = downloaded
            ?: File(filesDir, "app-updates/${release.id}.apk").takeIf(File::isFile)
            ?: return
        // Verification runs off the main thread, and whatever it throws reaches the caller:
        // update's catch or the catch in onResume.
        withContext(Dispatchers.IO) { AppUpdates.verify(this@UpdateActivity, apk, release) }
        // Without the unknown-sources grant, the settings screen is opened and install returns.
        // onResume calls install again once the user comes back.
        if (!packageManager.canRequestPackageInstalls()) {
            awaitingPermission = true
            status.text = tr(R.string.l10n_allow_install)
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (_: Exception) {
                // Some devices may not provide this settings screen, so the user is told to enable
                // installs manually.
                awaitingPermission = false
                status.text = tr(R.string.l10n_enable_install)
            }
            return
        }
        awaitingPermission = false
        // The file is exposed through a content URI, and the read grant flag lets the installer
        // open it.
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", apk)
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            status.text = tr(R.string.l10n_confirm_install)
        } catch (_: Exception) {
            status.text = tr(R.string.l10n_installer_failed)
        }
    }

    override fun onResume() {
        super.onResume()
        if (::dialog.isInitialized) {
            // A previous loop is cancelled before a new one starts, so repeated resumes do not
            // stack loops.
            policyRefresh?.cancel()
            policyRefresh = lifecycleScope.launch {
                // The first check runs immediately, then again every 15 seconds until the job is
                // cancelled.
                while (isActive) {
                    refreshPolicy()
                    delay(15_000)
                }
            }
        }
        if (::release.isInitialized && awaitingPermission) {
            awaitingPermission = false
            // If the grant is still missing, the flag stays cleared and the user must press the
            // button again.
            if (packageManager.canRequestPackageInstalls()) {
                lifecycleScope.launch {
                    try {
                        install()
                    } catch (exception: Exception) {
                        Log.w("AppUpdates", "Update installation failed", exception)
                        status.text = tr(R.string.l10n_installation_failed)
                    }
                }
            }
        }
    }

    override fun onPause() {
        // Polling stops while the screen is not in the foreground.
        policyRefresh?.cancel()
        policyRefresh = null
        super.onPause()
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Persisted so that a recreated activity still resumes install after the settings screen.
        out.putBoolean("permission", awaitingPermission)
        super.onSaveInstanceState(out)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A relaunch re-reads the cached release. A null result closes the screen, and a running
        // update is left alone.
        if (!busy) applyPolicy(AppUpdates.cached(this))
    }

    override fun onDestroy() {
        // The dialog is dismissed before the activity is destroyed so its window is not left
        // attached.
        if (::dialog.isInitialized) dialog.dismiss()
        super.onDestroy()
        AppUpdates.detachGate(this)
    }
}
