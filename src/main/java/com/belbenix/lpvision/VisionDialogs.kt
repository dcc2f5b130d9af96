/*
 * Builds themed AlertDialogs and a tile-based chooser dialog. The Builder registers a show
 * listener, so `style` runs once the dialog's window and views exist. `style` recolours the
 * window, any list, edit fields, buttons and text views by walking the decor view. `spaceButtons`
 * then lays the visible action buttons out in one centred row, sized from the width `style`
 * computed. `choices` builds a scrollable grid of Option tiles, links keyboard focus between
 * neighbours, shows the dialog and then focuses the selected or first tile; `accounts` maps
 * accounts into Options and hands the picked one back.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.ButtonBarLayout
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object VisionDialogs {
    private const val muted = 0xFFBBC8E0.toInt()
    private const val border = 0xFF384B69.toInt()
    /**
     * Read once when the object is initialized, so a later change to ThemeManager.panelColor does
     * not reach dialogs styled afterwards.
     */
    private val surface = ThemeManager.panelColor
    /**
     * The result is truncated toward zero; at density 2.625, 14dp is 36.75 and becomes 36 px.
     */
    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun builder(activity: Activity): Builder = Builder(activity)

    class Builder(private val activity: Activity) :
        AlertDialog.Builder(activity, R.style.VisionDialog) {
        init {
            setIcon(R.drawable.lp_logo)
        }

        // Styling is deferred to the show listener because the buttons and title views are only in
        // place once the dialog is shown. A caller that sets its own OnShowListener on the
        // returned dialog replaces this one and loses all styling.
        override fun create(): AlertDialog {
            val dialog = super.create()
            dialog.setOnShowListener { style(activity, dialog) }
            return dialog
        }
    }

    /**
     * The id is the key passed to onSelect and is also embedded in each tile's "option_" tag; icon
     * is a drawable resource id.
     */
    data class Option(val id: String, val title: String, val detail: String, val icon: Int)

    private fun style(activity: Activity, dialog: AlertDialog) {
        val purple = ThemeManager.purple
        /**
         * Without a window nothing is styled, and the buttons are not respaced either.
         */
        val window = dialog.window ?: return
        window.setBackgroundDrawable(ThemeManager.shape(surface, activity.dp(16), border))
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val attributes = window.attributes
        attributes.dimAmount = .58f
        window.attributes = attributes
        /**
         * On a 1080 px phone of 411dp this gives 1080 × 0.91 = 982 px, under the 560dp cap of 1470
         * px. A 1600 px tablet at density 2 reports 800dp and gets 960 px.
         */
        val width = (
            activity.resources.displayMetrics.widthPixels *
                if (activity.resources.configuration.screenWidthDp >= 600) .60f else .91f
            ).toInt().coerceAtMost(activity.dp(560))
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        /**
         * Present only for dialogs built from an item list; custom-view dialogs skip this block.
         */
        dialog.listView?.apply {
            setPadding(activity.dp(8), activity.dp(3), activity.dp(8), activity.dp(5))
            clipToPadding = false
            selector = ThemeManager.outlined(activity, activity.dp(8), Color.TRANSPARENT)
            setDivider(ColorDrawable(border))
            dividerHeight = activity.dp(1)
        }

        val root = window.decorView
        /**
         * EditText and Button are both TextView subclasses, so their branches must precede the
         * TextView branch or they would only get the plain text styling.
         */
        for (view in ThemeManager.descendants(root)) when (view) {
            is EditText -> {
                view.setTextColor(Color.WHITE)
                view.setHintTextColor(muted)
                view.textSize = 16f
                view.typeface = Typeface.DEFAULT
                view.minHeight = activity.dp(42)
                // The tint is cleared so the state-list background shows its own colours instead
                // of a tinted copy.
                view.backgroundTintList = null
                view.background = focusBackground(activity)
                view.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8))
                (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = activity.dp(6)
                    it.bottomMargin = activity.dp(6)
                }
            }
            is Button -> {
                view.backgroundTintList = null
                (view as? AppCompatButton)?.supportBackgroundTintList = null
                view.isAllCaps = false
                view.letterSpacing = 0f
                view.textSize = 13f
                view.minHeight = activity.dp(42)
                view.setTextColor(Color.WHITE)
                // Only the positive button gets a purple fill and stroke; neutral and negative
                // buttons use the bar colour with the grey border.
                val positive = view == dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                view.background = ThemeManager.outlined(
                    activity, activity.dp(10),
                    if (positive) purple else ThemeManager.barColor,
                    if (positive) purple else border
                )
            }
            is TextView -> {
                // Tile titles and details keep the sizes and colours set in `choices`, which are
                // recognised by these tags.
                if (view.tag != "dialog_option_title" && view.tag != "dialog_option_detail") {
                view.setTextColor(if (view.id == android.R.id.message) muted else Color.WHITE)
                view.letterSpacing = 0f
                if (view.id == android.R.id.message || view.id == androidx.appcompat.R.id.alertTitle) {
                    view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    if (view.id == androidx.appcompat.R.id.alertTitle) {
                        view.textSize = 20f
                        view.setTypeface(view.typeface, Typeface.BOLD)
                    }
                    // Full width lets the START gravity line the title and message up with the
                    // dialog edge.
                    view.layoutParams = view.layoutParams.apply { this.width = ViewGroup.LayoutParams.MATCH_PARENT }
                }
                }
            }
        }
        spaceButtons(activity, dialog, width)
    }

    /**
     * The buttons are placed in the order positive, neutral, negative and share the space left
     * inside the dialog width.
     */
    private fun spaceButtons(activity: Activity, dialog: AlertDialog, dialogWidth: Int) {
        val buttons = listOf(
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEUTRAL,
            DialogInterface.BUTTON_NEGATIVE
        ).mapNotNull(dialog::getButton).filter { it.visibility == View.VISIBLE }
        // If the buttons do not sit in one LinearLayout, or there are none, the stock layout is
        // left untouched.
        val parent = buttons.firstOrNull()?.parent as? LinearLayout ?: return
        if (buttons.any { it.parent != parent }) return
        (parent as? ButtonBarLayout)?.setAllowStacking(false)
        parent.orientation = LinearLayout.HORIZONTAL
        parent.gravity = Gravity.CENTER
        parent.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(12))
        // Hiding the spacer stops it from pushing the buttons apart, so CENTER gravity really
        // centres them.
        parent.findViewById<View>(androidx.appcompat.R.id.spacer)?.visibility = View.GONE
        val gap = activity.dp(10)
        // With the 982 px example and two buttons: padding 36+36 and a 26 px gap leave (982−98)/2
        // = 442, so the 142dp cap of 372 px wins. The floor of 1 keeps the width positive in very
        // narrow dialogs.
        val buttonWidth = activity.dp(if (buttons.size == 1) 124 else 142)
            .coerceAtMost((dialogWidth - parent.paddingLeft - parent.paddingRight - gap * (buttons.size - 1)) / buttons.size)
            .coerceAtLeast(1)
        buttons.forEachIndexed { index, button ->
            parent.bringChildToFront(button)
            // Minimum sizes are zeroed so the fixed layout params below decide the size, not the
            // theme defaults.
            button.minWidth = 0
            button.minimumWidth = 0
            button.minHeight = 0
            button.minimumHeight = 0
            button.gravity = Gravity.CENTER
            button.setPadding(activity.dp(7), 0, activity.dp(7), 0)
            button.layoutParams = LinearLayout.LayoutParams(buttonWidth, activity.dp(42)).apply {
                if (index > 0) marginStart = gap
            }
            // Explicit left and right focus links let D-pad navigation walk the row in the same
            // order the buttons appear.
            if (index > 0) button.nextFocusLeftId = buttons[index - 1].id
            if (index < buttons.lastIndex) button.nextFocusRightId = buttons[index + 1].id
        }
        parent.requestLayout()
    }

    /**
     * StateListDrawable uses the first entry that matches, so pressed wins over focused and the
     * empty state set acts as the fallback. `selected` only changes that fallback's fill and
     * stroke.
     */
    private fun focusBackground(activity: Activity, selected: Boolean = false) =
        StateListDrawable().apply {
            val purple = ThemeManager.purple
            addState(
                intArrayOf(android.R.attr.state_pressed),
                ThemeManager.shape(0xFF302959.toInt(), activity.dp(10), purple)
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                ThemeManager.shape(0xFF302959.toInt(), activity.dp(10)).apply {
                    setStroke(activity.dp(2), ThemeManager.focusColor)
                }
            )
            addState(
                intArrayOf(),
                ThemeManager.shape(
                    if (selected) 0xFF292852.toInt() else ThemeManager.barColor,
                    activity.dp(10),
                    if (selected) purple else border
                )
            )
        }

    /**
     * Each detail line is the server name, or, when that is blank, the host parsed from dns (empty
     * if it does not parse), plus the licence caption on a new line when one exists. With no
     * preselection, focus goes to the first account, and the dialog can be cancelled.
     */
    fun accounts(
        activity: Activity,
        accounts: List<LinkedAccount>,
        onSelect: (LinkedAccount) -> Unit
    ): AlertDialog =
        choices(
            activity,
            activity.getString(R.string.account_choose_title),
            accounts.map {
                val license = it.player_license
                val detail = license?.caption(activity)
                    ?.let { value -> "\n$value" }
                    .orEmpty()
                Option(
                    it.id.toString(),
                    it.username,
                    (it.server_name.ifBlank {
                        it.dns.toHttpUrlOrNull()?.host.orEmpty()
                    }) + detail,
                    R.drawable.lp_user
                )
            },
            selected = null,
            required = false
        ) { id ->
            accounts.find { it.id.toString() == id }?.let(onSelect)
        }

    /**
     * Ids passed to onSelect are Option ids; `required` removes every way of closing the dialog
     * other than choosing an option.
     */
    private fun choices(
        activity: Activity,
        title: String,
        options: List<Option>,
        selected: String?,
        required: Boolean,
        onSelect: (String) -> Unit
    ): AlertDialog {
        val ui = ScreenUi(activity)
        val body = ui.column().apply { setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(8)) }
        // Two tiles per row only when the screen is at least 560dp wide.
        val columns = if (activity.resources.configuration.screenWidthDp >= 560) 2 else 1
        // Examples: 640dp tall gives 460, capped to 420; 360dp gives 180; 250dp gives 70, raised
        // to 100.
        val maxVisibleHeightDp = 420.coerceAtMost((activity.resources.configuration.screenHeightDp - 180).coerceAtLeast(100))
        // Caps the list height so long option lists scroll inside the dialog.
        val scroll = object : ScrollView(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // An unspecified height, as inside a wrap-content dialog, becomes the cap.
                // Measuring AT_MOST lets short lists shrink below it.
                val requestedHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    ui.dp(maxVisibleHeightDp)
                } else {
                    MeasureSpec.getSize(heightMeasureSpec)
                }
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(
                        minOf(requestedHeight, ui.dp(maxVisibleHeightDp)),
                        MeasureSpec.AT_MOST
                    )
                )
            }
        }.apply {
            isFillViewport = false
            tag = "dialog_choices"
            setPadding(0, ui.dp(2), 0, ui.dp(2))
        }
        val container = ui.column()
        // Assigned further down before the dialog is shown, so a click listener never sees it
        // unset.
        lateinit var dialog: AlertDialog
        options.chunked(columns).forEach { rowOptions ->
            val row = ui.row()
            rowOptions.forEachIndexed { index, option ->
                val item = ui.row().apply {
                    id = View.generateViewId()
                    tag = "option_${option.id}"
                    isFocusable = true
                    isFocusableInTouchMode = true
                    isClickable = true
                    // The tile takes focus and clicks as a whole, so D-pad focus never lands on
                    // its icon or text.
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    isSelected = option.id == selected
                    background = focusBackground(activity, option.id == selected)
                    setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
                    contentDescription = if (option.id == selected) {
                        tr(R.string.l10n_selected_title, option.title)
                    } else {
                        option.title
                    }
                    setOnClickListener {
                        // Guards against a tap after dismissal or on a finishing activity. The
                        // dialog is dismissed before onSelect runs, so the callback may open
                        // another dialog.
                        if (dialog.isShowing && !activity.isFinishing && !activity.isDestroyed) {
                            dialog.dismiss()
                            onSelect(option.id)
                        }
                    }
                }
                val logo = ui.icon(option.icon).apply {
                    background = ThemeManager.shape(0xFF292852.toInt(), ui.dp(9))
                    setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
                    importantForAccessibility = ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
                item.addView(logo, LinearLayout.LayoutParams(ui.dp(53), ui.dp(52)).apply { marginEnd = ui.dp(12) })
                item.addView(
                    ui.column().apply {
                        addView(ui.text(option.title, 14f, true, Color.WHITE).apply { tag = "dialog_option_title" })
                        addView(ui.text(option.detail, 11f, false, muted).apply { tag = "dialog_option_detail"; setPadding(0, ui.dp(4), 0, 0) })
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                if (option.id == selected) {
                    item.addView(
                        ui.icon(R.drawable.lp_check, tr(R.string.l10n_selected)).apply {
                            setColorFilter(ThemeManager.focusColor)
                            layoutParams = LinearLayout.LayoutParams(ui.dp(28), ui.dp(28))
                            setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
                        }
                    )
                }
                row.addView(
                    item,
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        if (index > 0) marginStart = ui.dp(8)
                        bottomMargin = ui.dp(8)
                    }
                )
            }
            // An empty weighted filler keeps a lone last tile at half width; for example, 3
            // options in 2 columns give a second row of one tile plus the filler.
            if (rowOptions.size < columns) row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
            container.addView(row)
        }
        val gridItems = ThemeManager.descendants(container)
            .filter { it.tag?.toString()?.startsWith("option_") == true }
        // Consecutive tiles are linked left and right only when they share a row in two-column
        // mode, and up and down in one-column mode. Vertical moves in a two-column grid are left
        // to the default focus search.
        gridItems.zipWithNext().forEach { (left, right) ->
            if (columns == 2 && left.parent == right.parent) {
                left.nextFocusRightId = right.id
                right.nextFocusLeftId = left.id
            } else if (columns == 1) {
                left.nextFocusDownId = right.id
                right.nextFocusUpId = left.id
            }
        }
        scroll.addView(container)
        body.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A required chooser is not cancelable, has no cancel button and ignores touches outside.
        val builder = builder(activity).setTitle(title).setView(body).setCancelable(!required)
        if (!required) builder.setNegativeButton(tr(R.string.l10n_cancel), null)
        dialog = builder.create().apply {
            setCanceledOnTouchOutside(!required)
        }
        // Shown before focusing, because the tiles are attached to a window only once the dialog
        // is visible.
        dialog.show()
        // If the selected id matches no option, or the list is empty, no tag is found and nothing
        // is focused. Posting delays the request until after the pending layout pass.
        val focusTargetId = selected ?: options.firstOrNull()?.id
        container.findViewWithTag<View>("option_$focusTargetId")
            ?.post { container.findViewWithTag<View>("option_$focusTargetId")?.requestFocus() }
        return dialog
    }
}
