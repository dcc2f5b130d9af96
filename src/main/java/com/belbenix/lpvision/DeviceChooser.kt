/*
 * Builds and shows a full-screen dialog that asks whether the device should run in mobile or TV
 * mode, then reports the pick through a callback. `show` measures the screen, lays the two option
 * cards out side by side or stacked, and wires D-pad focus between them and an optional back
 * control. `deviceCard`, `controlBackground` and `tile` build each card and its pressed, focused
 * and default backgrounds. A card click goes through `choose`, which dismisses the dialog before
 * calling `onSelect` with `true` for TV.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.min

object DeviceChooser {
    fun show(activity: Activity, firstLaunch: Boolean, onSelect: (Boolean) -> Unit) {
        val ui = ScreenUi(activity)
        val config = activity.resources.configuration
        // Width alone decides above 560dp, while landscape lowers the bar to 460dp; a 500dp screen
        // is wide in landscape and narrow in portrait.
        val wide = config.screenWidthDp >= 560 ||
            (config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                config.screenWidthDp >= 460)
        val shortScreen = config.screenHeightDp < 420
        // Horizontal padding is 28dp wide or 16dp narrow, so the card width below subtracts twice
        // that: 56 or 32.
        val horizontalPadding = ui.dp(if (wide) 28 else 16)
        val verticalPadding = ui.dp(if (shortScreen) 10 else 14)

        val dialog = Dialog(activity, R.style.VisionDark)
        // On first launch the back key cannot dismiss the dialog and no back control is added, so
        // picking a card is the only way out.
        dialog.setCancelable(!firstLaunch)
        dialog.setCanceledOnTouchOutside(false)

        val root = FrameLayout(activity).apply {
            tag = "device_chooser"
            setBackgroundColor(ThemeManager.backgroundColor)
        }
        val backdrop = ImageView(activity).apply {
            setImageResource(R.drawable.ino_screen_background)
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0.54f
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(backdrop, FrameLayout.LayoutParams(-1, -1))

        // The column holds the logo, the heading, the card container and, outside first launch,
        // the back control, in that order.
        val content = ui.column().apply {
            gravity = Gravity.CENTER
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        }
        val logo = ui.icon(R.drawable.lp_logo).apply {
            setPadding(0, 0, 0, 0)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val logoSize = ui.dp(if (shortScreen) 40 else 54)
        content.addView(logo, LinearLayout.LayoutParams(logoSize, logoSize))

        val heading = ui.text(
            activity.getString(R.string.l10n_choose_device),
            if (shortScreen) 22f else 28f,
            true,
            Color.WHITE
        ).apply {
            gravity = Gravity.CENTER
            ViewCompat.setAccessibilityHeading(this, true)
        }
        content.addView(
            heading,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = verticalPadding
                bottomMargin = verticalPadding
            }
        )

        // Wide screens put the cards in a row and stack each card's content vertically; narrow
        // screens do the reverse inside `deviceCard`.
        val cards = if (wide) ui.row() else ui.column()
        val currentIsTv = DeviceMode.isTv(activity)
        // A card is drawn as selected only once a choice has been saved; before that, neither card
        // is, even though focus still starts on the detected mode.
        val hasSavedChoice = DeviceMode.chosen(activity)
        val mobileCard = deviceCard(
            ui,
            "mobile",
            R.string.l10n_mobile,
            R.string.l10n_phone_tablet,
            R.drawable.elite_phone,
            0xffd6b6ff.toInt(),
            hasSavedChoice && !currentIsTv,
            wide,
            shortScreen
        ) { choose(dialog, activity, onSelect, false) }
        val tvCard = deviceCard(
            ui,
            "tv",
            R.string.l10n_tv_box,
            R.string.l10n_landscape_remote,
            R.drawable.lp_tv,
            0xffb2cbff.toInt(),
            hasSavedChoice && currentIsTv,
            wide,
            shortScreen
        ) { choose(dialog, activity, onSelect, true) }
        // Focus links follow the layout axis, so left and right move between cards in a row, and
        // up and down move between them in a column.
        if (wide) {
            cards.addView(mobileCard, LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginEnd = verticalPadding
            })
            cards.addView(tvCard, LinearLayout.LayoutParams(0, -2, 1f))
            mobileCard.nextFocusRightId = tvCard.id
            tvCard.nextFocusLeftId = mobileCard.id
        } else {
            cards.addView(mobileCard, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = verticalPadding
            })
            cards.addView(tvCard, LinearLayout.LayoutParams(-1, -2))
            mobileCard.nextFocusDownId = tvCard.id
            tvCard.nextFocusUpId = mobileCard.id
        }
        cards.gravity = Gravity.CENTER
        content.addView(
            cards,
            LinearLayout.LayoutParams(
                ui.dp(min(config.screenWidthDp - if (wide) 56 else 32, if (wide) 680 else 390).coerceAtLeast(1)),
                -2
            )
        )

        if (!firstLaunch) {
            val back = ui.text(activity.getString(R.string.l10n_back), 14f, true, Color.WHITE).apply {
                // A generated id is needed here because the cards point their `nextFocus` links at
                // it.
                id = View.generateViewId()
                gravity = Gravity.CENTER
                background = controlBackground(ui, false)
                isFocusableInTouchMode = true
                setOnClickListener { dialog.dismiss() }
            }
            // In a row, both cards point down to the back control; in a column, only the lower TV
            // card does, since down from the mobile card goes to the TV card.
            if (wide) mobileCard.nextFocusDownId = back.id
            tvCard.nextFocusDownId = back.id
            // Up from back returns to the card that matches the current mode when they sit side by
            // side; stacked, it returns to the TV card directly above.
            back.nextFocusUpId = if (wide && !currentIsTv) mobileCard.id else tvCard.id
            content.addView(
                back,
                LinearLayout.LayoutParams(ui.dp(126), ui.dp(42)).apply {
                    topMargin = verticalPadding
                }
            )
        }

        val scroll = ScrollView(activity).apply {
            // `fillViewport` lets short content stay centred in the full height, while the scroll
            // view still allows tall content to scroll on short screens.
            isFillViewport = true
            isFocusable = false
            isVerticalScrollBarEnabled = false
            addView(content, FrameLayout.LayoutParams(-1, -2))
        }
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        dialog.setContentView(root)
        dialog.show()
        // The window is adjusted after `show()`. It gets a transparent background and a
        // match-parent size, and the system bars are hidden but can be revealed by a swipe.
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(-1, -1)
            WindowCompat.getInsetsController(window, root).apply {
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        // Initial focus goes to the card for the mode that `DeviceMode.isTv` currently reports,
        // whether saved or detected.
        if (currentIsTv) tvCard.requestFocus() else mobileCard.requestFocus()
    }

    private fun choose(
        dialog: Dialog,
        activity: Activity,
        onSelect: (Boolean) -> Unit,
        tv: Boolean
    ) {
        // Returns early once the dialog is no longer showing or the activity is going away, so a
        // repeated click after dismissal does not call `onSelect` again.
        if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return
        dialog.dismiss()
        onSelect(tv)
    }

    private fun deviceCard(
        ui: ScreenUi,
        key: String,
        title: Int,
        description: Int,
        iconResource: Int,
        accent: Int,
        selected: Boolean,
        wide: Boolean,
        shortScreen: Boolean,
        onSelect: () -> Unit
    ): LinearLayout {
        val titleText = ui.context.getString(title)
        // The card's own axis is the opposite of the container's: a vertical card in a wide row, a
        // horizontal one in a narrow column.
        return (if (wide) ui.column() else ui.row()).apply {
            id = View.generateViewId()
            tag = "option_$key"
            // Accessibility reads the title alone, or wrapped in the selected-title string when
            // this card matches the saved choice.
            contentDescription = if (selected) {
                ui.context.getString(R.string.l10n_selected_title, titleText)
            } else {
                titleText
            }
            isFocusableInTouchMode = true
            // Blocking descendant focus makes the whole card the single focus target for the
            // D-pad.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            isSelected = selected
            gravity = if (wide) Gravity.CENTER else Gravity.CENTER_VERTICAL
            // Minimum height is 122dp or 162dp for wide cards, depending on screen height, and a
            // fixed 88dp for narrow cards.
            minimumHeight = ui.dp(if (wide) {
                if (shortScreen) 122 else 162
            } else {
                88
            })
            setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
            background = controlBackground(ui, selected)
            setOnClickListener { onSelect() }
            // Gamepad A button acts like a click on release
            setOnKeyListener { view, keyCode, event ->
                if (keyCode != KeyEvent.KEYCODE_BUTTON_A) {
                    // Other keys return `false`, so they keep their default handling, including
                    // D-pad navigation and Enter.
                    false
                } else {
                    if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) view.performClick()
                    // Both the down and up events of the A button are consumed, but the click
                    // fires only once, on an up event that was not cancelled.
                    true
                }
            }
        }.also { card ->
            val iconView = ui.icon(iconResource).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // The accent colour tints the icon, which sits on a rounded tile of its own.
                setColorFilter(accent)
                background = ThemeManager.shape(0xff292852.toInt(), ui.dp(14))
            }
            val iconSize = ui.dp(if (shortScreen) 40 else 50)
            card.addView(iconView, LinearLayout.LayoutParams(iconSize, iconSize))
            val textColumn = ui.column()
            val alignment = if (wide) Gravity.CENTER else Gravity.START
            textColumn.addView(
                ui.text(titleText, if (shortScreen) 17f else 20f, true, Color.WHITE).apply {
                    gravity = alignment
                }
            )
            textColumn.addView(
                ui.text(ui.context.getString(description), 13f, false, 0xffddd5f0.toInt()).apply {
                    gravity = alignment
                }
            )
            card.addView(
                textColumn,
                if (wide) {
                    // In a wide card, the text sits under the icon at full width; in a narrow
                    // card, it takes the remaining width to the right of the icon.
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(7) }
                } else {
                    LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(12) }
                }
            )
        }
    }

    /**
     * States are matched in the order they are added, so pressed wins over focused, and the empty
     * state set catches everything else. Only the default state's border colour depends on
     * `selected`.
     */
    private fun controlBackground(ui: ScreenUi, selected: Boolean): StateListDrawable =
        StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                tile(ui, 0xff6641a4.toInt(), 0xff30235c.toInt(), Color.WHITE, 3)
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                tile(ui, 0xff523385.toInt(), 0xff26204a.toInt(), ThemeManager.focusColor, 3)
            )
            addState(
                intArrayOf(),
                tile(
                    ui,
                    0xff17253e.toInt(),
                    0xff111b30.toInt(),
                    if (selected) 0xffba91ff.toInt() else 0xff384b69.toInt(),
                    1
                )
            )
        }

    private fun tile(
        ui: ScreenUi,
        start: Int,
        end: Int,
        stroke: Int,
        strokeDp: Int
    ) = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
        cornerRadius = ui.dp(18).toFloat()
        // `coerceAtLeast(1)` keeps the border at least one pixel wide even when `ui.dp(strokeDp)`
        // rounds to zero.
        setStroke(ui.dp(strokeDp).coerceAtLeast(1), stroke)
    }
}
