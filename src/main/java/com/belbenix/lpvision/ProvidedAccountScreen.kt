/*
 * Builds a sign-in page with username, password and, outside LISTED mode, a private DNS field
 * inside a card, beside a MAC address panel on wide screens or above it otherwise. The init block
 * assembles the whole view tree, so callers only need to attach root. The submit button and the
 * IME Done key both call onSubmit with trimmed username, raw password and trimmed DNS text, or
 * null when there is no DNS field. Callers then use status() to show progress or error text and to
 * lock the button while busy. D-pad and IME focus chains run DNS, username, password, submit,
 * back.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

internal class ProvidedAccountScreen(
    private val activity: Activity,
    initialUsername: String = "",
    onBack: (() -> Unit)? = null,
    dnsMode: RegistrationDnsMode = RegistrationDnsMode.LISTED,
    onSubmit: (username: String, password: String, privateDns: String?) -> Unit
) {
    private val style = AccountScreenStyle(activity)
    private val ui = style.ui
    /**
     * Screens under 460dp tall, such as a 400dp landscape TV, count as compact, which shrinks
     * paddings, text sizes and field heights throughout.
     */
    private val compact = activity.resources.configuration.screenHeightDp < 460
    /**
     * PRIVATE gets the plain label and BOTH the optional one; LISTED never builds the field, so
     * the label goes unused there.
     */
    private val dnsLabel = if (dnsMode == RegistrationDnsMode.PRIVATE) R.string.elite_private_dns else R.string.elite_optional_private_dns
    val root: LinearLayout = style.page()
    /**
     * Property initializers run top to bottom, so field() here depends on ui already being
     * assigned above.
     */
    val username: EditText = field(R.id.et_user, R.string.l10n_username, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT)
    val password: EditText = field(R.id.et_password, R.string.l10n_password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE)
    /**
     * The field exists only for PRIVATE and BOTH; all later uses go through ?. or listOfNotNull,
     * so LISTED simply omits it.
     */
    private val server = if (dnsMode != RegistrationDnsMode.LISTED) {
        field(
            View.generateViewId(),
            dnsLabel,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
            EditorInfo.IME_ACTION_NEXT
        ).apply {
            tag = "private_dns_field"
            hint = "https://provider.example"
        }
    } else null

    private val submit = style.action(activity.getString(R.string.l10n_sign_in), id = R.id.btn_login) {
        // The password is passed as typed, so leading or trailing spaces are kept, while username
        // and DNS are trimmed.
        onSubmit(username.text.toString().trim(), password.text.toString(), server?.text?.toString()?.trim())
    }

    /**
     * Starts hidden with empty text; the polite live region lets screen readers announce status
     * updates.
     */
    private val message = ui.text("", 14f, color = ui.palette.secondary).apply {
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        visibility = View.GONE
        gravity = Gravity.CENTER
    }

    init {
        val wide = style.wide
        // Wide layouts place form and MAC panel side by side in a row; otherwise they stack in a
        // column.
        val content = if (wide) ui.row() else ui.column()
        content.gravity = Gravity.CENTER
        val horizontal = ui.dp(if (wide) 38 else 20)
        val vertical = ui.dp(if (compact) 10 else 20)
        content.setPadding(horizontal, vertical, horizontal, vertical)
        // The container itself takes no focus, so D-pad focus lands only on fields and buttons.
        content.isFocusable = false

        val identity = ui.row().apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                ImageView(activity).apply {
                    setImageResource(R.drawable.lp_logo)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(ui.dp(if (compact) 34 else 42), ui.dp(if (compact) 34 else 42))
            )
            addView(
                ui.text(activity.getString(R.string.app_name), if (compact) 17f else 21f, bold = true),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = ui.dp(12) }
            )
        }

        val formCard = ui.column().apply {
            setPadding(ui.dp(22), ui.dp(if (compact) 12 else 16), ui.dp(22), ui.dp(if (compact) 12 else 19))
            background = ThemeManager.shape(
                0xFF20182C.toInt(),
                ui.dp(19),
                ui.palette.border
            )
        }
        formCard.addView(
            identity,
            LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(if (compact) 7 else 12) }
        )

        val back = onBack?.let {
            style.action(activity.getString(R.string.elite_back_to_playlists), false, onClick = it)
        }
        formCard.addView(ui.text(activity.getString(R.string.l10n_sign_in), if (wide && !compact) 27f else 22f, bold = true))
        formCard.addView(
            ui.text(
                activity.getString(R.string.elite_manual_sign_in),
                if (compact) 13f else 15f,
                color = ui.palette.secondary
            ),
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ui.dp(4)
                bottomMargin = ui.dp(if (compact) 6 else 14)
            }
        )
        // On compact screens buttons shrink to 42dp; both minHeight and minimumHeight are set
        // because either one can hold the view taller.
        if (compact) {
            listOfNotNull(submit, back).forEach { button ->
                button.minHeight = ui.dp(42)
                button.minimumHeight = ui.dp(42)
            }
        }
        RemoteFocus.signIn(submit)
        username.setText(initialUsername)
        // Visual order is DNS (if any), username, password, submit, message, then back, matching
        // the focus chain below.
        server?.let { formCard.addField(dnsLabel, it) }
        formCard.addField(R.string.l10n_username, username)
        formCard.addField(R.string.l10n_password, password)
        formCard.addView(
            submit,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(if (compact) 9 else 16) }
        )
        formCard.addView(message, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
        back?.let {
            formCard.addView(
                it,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(if (compact) 6 else 10) }
            )
        }

        // In wide mode, zero width with weight 1 splits the row evenly with the MAC panel.
        content.addView(formCard, LinearLayout.LayoutParams(if (wide) 0 else -1, -2, if (wide) 1f else 0f))
        // Wide mode frames the MAC text over a cropped backdrop with a gradient darkening toward
        // the bottom; narrow mode uses the bare MAC view.
        val mac = if (wide) {
            android.widget.FrameLayout(activity).apply {
                background = ThemeManager.shape(ThemeManager.panelColor, ui.dp(19))
                clipToOutline = true
                addView(
                    ImageView(activity).apply {
                        setImageResource(R.drawable.slim_backdrop)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    android.widget.FrameLayout.LayoutParams(-1, -1)
                )
                addView(
                    View(activity).apply {
                        background = android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                            intArrayOf(0, 0xF5191124.toInt())
                        )
                    },
                    android.widget.FrameLayout.LayoutParams(-1, -1)
                )
                addView(
                    style.macAddress(),
                    android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = ui.dp(26) }
                )
            }
        } else {
            style.macAddress()
        }
        // Wide panels get a fixed 235 or 290dp height and a start margin; narrow ones wrap content
        // with a top margin.
        content.addView(
            mac,
            LinearLayout.LayoutParams(
                if (wide) 0 else -1,
                if (wide) ui.dp(if (compact) 235 else 290) else -2,
                if (wide) 1f else 0f
            ).apply {
                if (wide) marginStart = ui.dp(24) else topMargin = ui.dp(20)
            }
        )
        // Zero height with weight 1 lets the scroll area fill whatever height root has left.
        root.addView(style.scroll(content), LinearLayout.LayoutParams(-1, 0, 1f))
        // Null entries are dropped, so the chain has no gaps without DNS or back; the key listener
        // in field() follows the resulting next-focus ids.
        style.linkVertical(listOfNotNull(server, username, password, submit, back))
        // Returning false for other actions leaves them to default handling.
        server?.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_NEXT) {
                username.requestFocus()
                true
            } else {
                false
            }
        }
        username.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_NEXT) {
                password.requestFocus()
                true
            } else {
                false
            }
        }
        // Done on the password field submits through the same click path as the button.
        password.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                submit.performClick()
                true
            } else {
                false
            }
        }
        // Initial focus goes to the first visible field, DNS when present.
        style.focus(server ?: username)
    }

    /**
     * Blank text such as "" or "  " hides the message; busy=true disables submit until a later
     * call passes false.
     */
    fun status(value: String, busy: Boolean) {
        message.text = value
        message.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
        submit.isEnabled = !busy
    }

    /**
     * labelFor ties the label to the input's id for accessibility, so the input's id must be set
     * before this runs.
     */
    private fun LinearLayout.addField(label: Int, input: EditText) {
        addView(
            ui.text(activity.getString(label), 14f).apply { labelFor = input.id },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ui.dp(if (compact) 4 else 8)
                bottomMargin = ui.dp(if (compact) 2 else 4)
            }
        )
        addView(input, LinearLayout.LayoutParams(-1, ui.dp(if (compact) 42 else 54)))
    }

    /**
     * Every input is single-line, themed and outlined; the DNS field gets a generated id, because
     * addField needs a real id for labelFor.
     */
    private fun field(id: Int, label: Int, type: Int, action: Int) = EditText(activity).apply {
        this.id = id
        setSingleLine()
        inputType = type
        imeOptions = action
        hint = activity.getString(label)
        textSize = 17f
        setTextColor(ui.palette.foreground)
        setHintTextColor(ui.palette.secondary)
        // Clearing the tint keeps the default EditText tint from recoloring the outlined
        // background.
        backgroundTintList = null
        background = ThemeManager.outlined(activity, ui.dp(10), ui.palette.surface)
        setPadding(ui.dp(13), 0, ui.dp(13), 0)
        // D-pad up/down moves between linked fields; center/enter opens the keyboard.
        setOnKeyListener { _, key, event ->
            val manager = activity.getSystemService(InputMethodManager::class.java)
            // Moves on key-down to the view named by nextFocusUp/DownId; if it is not a text field
            // the keyboard is hidden, and a failed move returns false so default handling runs.
            if (event.action == KeyEvent.ACTION_DOWN && key in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN)) {
                val target = activity.findViewById<View>(if (key == KeyEvent.KEYCODE_DPAD_UP) nextFocusUpId else nextFocusDownId)
                val moved = target?.requestFocus() == true
                if (moved && target !is EditText) manager?.hideSoftInputFromWindow(windowToken, 0)
                moved
            } else if (
                event.action == KeyEvent.ACTION_UP &&
                (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)
            ) {
                manager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                true
            } else {
                false
            }
        }
    }
}
