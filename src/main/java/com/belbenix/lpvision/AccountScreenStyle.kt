/*
 * Builds the shared views for account screens: a themed page column, a scroll wrapper, outlined
 * action buttons, a centered MAC address block and D-pad focus helpers. Sizes, text and palette
 * come from one ScreenUi instance, and font sizes switch on a wide flag read once at construction.
 * A caller builds content in page, wraps it with scroll, adds buttons from action, then passes
 * them in order to linkVertical and calls focus to set the first focused view.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Shared page, scroll, action, focus and MAC address composition for account screens.
 */
class AccountScreenStyle(private val activity: Activity) {
    val ui = ScreenUi(activity)
    /**
     * Read once when the object is built, so a width change afterwards only takes effect in a new
     * instance; 600dp or more counts as wide.
     */
    val wide = activity.resources.configuration.screenWidthDp >= 600

    fun page(): LinearLayout {
        return ui.column().apply {
            tag = "elite_account_screen"
            background = android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                intArrayOf(ThemeManager.backgroundColor, 0xFF31223E.toInt()),
            )
        }
    }

    fun scroll(content: View): ScrollView {
        return ScrollView(activity).apply {
            isFillViewport = true
            // A ScrollView saves its scroll position only when it has an id, so each one gets a
            // generated id.
            id = View.generateViewId()
            // The -1 values are MATCH_PARENT, and with isFillViewport set the content stretches to
            // at least the viewport height.
            addView(content, FrameLayout.LayoutParams(-1, -1))
        }
    }

    fun action(
        label: String,
        filled: Boolean = true,
        id: Int = View.generateViewId(),
        onClick: () -> Unit,
    ): Button {
        return Button(activity).apply {
            this.id = id
            text = label
            textSize = if (wide) 17f else 15f
            isAllCaps = false
            letterSpacing = 0f
            setTextColor(Color.WHITE)
            // Clearing the tint lets the outlined drawable show its own fill and border colors.
            backgroundTintList = null
            background = ThemeManager.outlined(
                activity,
                ui.dp(7),
                if (filled) ThemeManager.purple else ui.palette.surface,
                if (filled) ThemeManager.purple else ui.palette.border,
            )
            minHeight = ui.dp(54)
            // minHeight and minimumHeight are separate floors on TextView and View, so both are
            // set to keep the 54dp target.
            minimumHeight = ui.dp(54)
            isFocusable = true
            setOnClickListener { onClick() }
        }
    }

    fun focus(view: View) {
        // Posting waits until the view has been laid out, and the check skips the request in touch
        // mode so only key or D-pad users get initial focus.
        view.post {
            if (view.isAttachedToWindow && view.isShown && !view.isInTouchMode) {
                view.requestFocus()
            }
        }
    }

    fun macAddress(): LinearLayout {
        val account = ui.column().apply { gravity = Gravity.CENTER_HORIZONTAL }
        val label = activity.getString(R.string.elite_mac_address)
        val value = MainActivity.getMacAddress(activity)
        account.addView(
            ui.text(label, if (wide) 17f else 14f).apply { gravity = Gravity.CENTER },
        )
        account.addView(
            ui.text(
                value,
                if (wide) 21f else 16f,
                color = ThemeManager.focusColor,
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(5), 0, 0)
                // Label and value are joined so a screen reader reads them as one phrase.
                contentDescription = "$label $value"
            },
        )
        return account
    }

    fun linkVertical(views: List<View>) {
        // For views a, b and c this links a with b and b with c, leaving the ends open; an empty
        // or single-item list links nothing, and each view needs an id already set.
        views.zipWithNext { top, bottom ->
            top.nextFocusDownId = bottom.id
            bottom.nextFocusUpId = top.id
        }
    }
}
