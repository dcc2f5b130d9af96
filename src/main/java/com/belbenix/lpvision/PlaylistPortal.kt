/*
 * Fetches a playlist portal link through the caller-supplied requestUrl callback, accepts it only
 * when it parses as an https URL, draws it as a QR bitmap and can open it in a browser. Control
 * keeps the current link, its receive time, a loading flag, a failure key and the linked-playlists
 * flag, and its button, refresh and fetch callback all read and change that state. The first fetch
 * is posted from view construction. Later presses reuse the link until nine minutes pass, then
 * fetch again and open the result.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Shows a playlist portal link as a QR code and can open it in a browser.
 */
object PlaylistPortal {
    /**
     * Either url is usable, or status names the failure key that showFailure translates.
     */
    data class Link(val url: String? = null, val status: String? = null)

    /** Panel with the QR code, a status hint and a button that opens the link. */
    class Control(
        private val activity: Activity,
        sideBySide: Boolean,
        private val requestUrl: (onResult: (Link) -> Unit) -> Unit,
    ) {
        private val style = AccountScreenStyle(activity)
        private val ui = style.ui
        private val qr = ImageView(activity).apply {
            contentDescription = activity.getString(R.string.elite_scan_playlist)
            tag = "playlist_qr"
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.INVISIBLE
        }
        private val hint: TextView = ui.text("", 13f, false, ui.palette.secondary).apply {
            gravity = Gravity.CENTER
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        private var link: String? = null
        /**
         * Uses elapsedRealtime, so wall-clock changes do not shorten or extend a link's lifetime.
         */
        private var createdAt = 0L
        /**
         * Set for the whole time a request is pending, so only one requestUrl call runs at a time.
         */
        private var loading = false
        private var linkedPlaylists = false

        // Non-null whenever the current link could not be obtained; shown
        // in its localized form by showFailure().
        private var failure: String? = null

        // Opens the current link, or fetches a fresh one when it is missing or expired.
        val action: Button = style
            .action(activity.getString(R.string.elite_open_website)) {
                val active = link
                if (active != null && !expired()) launch(activity, active) else fetch(openAfter = true)
            }.apply {
                tag = "open_playlist_portal"
                textSize = 14f
            }

        val view: LinearLayout = ui.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            val configuration = activity.resources.configuration
            // For example, side by side at 600dp width gives 600*0.40-40=200, under the 224 cap.
            // Stacked at 360dp gives 332, capped to 216. The floor of 1 keeps very narrow screens
            // positive.
            val qrSize = (if (sideBySide)
                minOf(224, (configuration.screenWidthDp * 0.40f).toInt() - 40)
            else minOf(216, configuration.screenWidthDp - 28)).coerceAtLeast(1)
            addView(FrameLayout(activity).apply {
                addView(qr, FrameLayout.LayoutParams(ui.dp(qrSize), -1, Gravity.CENTER))
                addView(hint, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(
                action,
                LinearLayout.LayoutParams(
                    -1,
                    ui.dp(if (configuration.screenHeightDp < 460) 42 else 46)
                ).apply { topMargin = ui.dp(5) })
            // If the view is not attached when this runs, no request is made until refresh() is
            // called.
            post {
                // Only fetch a link once the panel is actually attached
                if (isAttachedToWindow) refresh()
            }
        }

        fun refresh() = fetch()

        fun updateLinkedPlaylists(available: Boolean) {
            linkedPlaylists = available
            // While loading, the pending callback will set the hint itself. With no failure the QR
            // is showing and there is no message to redo.
            if (!loading && failure != null) showFailure()
        }

        /**
         * sign_in_required and unknown keys such as the default unavailable pick the sign-in text
         * when playlists are linked. Otherwise they pick the renew or unavailable text.
         */
        private fun showFailure() {
            hint.setText(
                when (failure) {
                    "device_unavailable" -> R.string.elite_qr_device
                    "try_later" -> R.string.elite_qr_try_later
                    "registration_disabled" -> R.string.elite_qr_disabled
                    "sign_in_required" ->
                        if (linkedPlaylists) R.string.elite_qr_signin else R.string.elite_qr_renew
                    else -> when {
                        linkedPlaylists -> R.string.elite_qr_signin
                        else -> R.string.elite_qr_unavailable
                    }
                })
            hint.visibility = View.VISIBLE
        }

        // A link is treated as expired nine minutes after it was received.
        private fun expired() =
            SystemClock.elapsedRealtime() - createdAt >= 540_000L

        private fun fetch(openAfter: Boolean = false) {
            // A call made while a request is pending is dropped, including its openAfter.
            if (loading) return
            loading = true
            qr.visibility = View.INVISIBLE
            hint.visibility = View.VISIBLE
            hint.setText(R.string.elite_generating_qr)
            requestUrl { info ->
                loading = false
                // loading is cleared before this check, so a discarded result still leaves later
                // fetches possible.
                if (activity.isFinishing || activity.isDestroyed || !view.isAttachedToWindow) return@requestUrl
                // An http link, a malformed string or a null url all become null here and take the
                // failure path.
                val safe = info.url?.toHttpUrlOrNull()?.takeIf { it.isHttps }?.toString()
                if (safe == null) {
                    failure = info.status ?: "unavailable"
                    link = null
                    qr.visibility = View.INVISIBLE
                    showFailure()
                    return@requestUrl
                }
                failure = null
                link = safe
                // Starts the nine-minute window that expired() measures.
                createdAt = SystemClock.elapsedRealtime()
                qr.setImageBitmap(renderCode(safe))
                qr.visibility = View.VISIBLE
                hint.visibility = View.GONE
                // Only a button-triggered fetch opens the browser. refresh() just shows the code.
                if (openAfter) launch(activity, safe)
            }
        }
    }

    private fun launch(activity: Activity, url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.elite_scan_playlist, Toast.LENGTH_LONG).show()
        }
    }

    /** Black modules on a white background.
     */
    private fun renderCode(content: String): Bitmap {
        val size = 300
        val matrix = QRCodeWriter()
            .encode(content, BarcodeFormat.QR_CODE, size, size)
        // Row-major mapping: with width 300, index 301 reads module x=1, y=1.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
        }
        // Uses the matrix's own dimensions rather than the requested 300, so the bitmap always
        // matches what was encoded.
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
