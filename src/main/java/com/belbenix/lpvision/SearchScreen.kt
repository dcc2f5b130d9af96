/*
 * Builds the search page in code: a header bar with a back icon, a centered search field and a
 * refresh icon, above a body row that holds a hidden on-screen key panel and a results column with
 * a status row and a two-column results grid. build() returns only the view tree and wires no
 * search logic. keyboard() is called separately with the grid and the field, which callers can
 * find by their ids, and it fills the keys only on television.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * television defaults to ThemeManager.isTv(activity), but a caller can pass a value to force
 * either layout.
 */
class SearchScreen(
    private val activity: Activity,
    private val television: Boolean = ThemeManager.isTv(activity)
) {
    private val ui = ScreenUi(activity)

    /**
     * Sets the ids et_search, btn_refresh, keyboard_grid, tv_total_results and rv_search_results
     * so later code can look these views up.
     */
    fun build(): View {
        val page = ui.column()
        page.setBackgroundColor(ui.palette.background)
        val header = ui.row()
        header.setBackgroundColor(ThemeManager.barColor)
        header.setPadding(ui.dp(8), ui.dp(4), ui.dp(12), ui.dp(4))
        // The back icon finishes the activity.
        header.addView(ui.icon(R.drawable.lp_arrow_left, tr(R.string.l10n_back)) { activity.finish() })
        val input = EditText(activity).apply {
            id = R.id.et_search
            hint = tr(R.string.l10n_search)
            setTextColor(ui.palette.foreground)
            setHintTextColor(ui.palette.secondary)
            textSize = 15f
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            background = ThemeManager.outlined(activity, ui.dp(18), ui.palette.surface, ui.palette.border)
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            // On television the system soft keyboard is not raised on focus, so the in-app key
            // grid becomes the way to type.
            if (television) showSoftInputOnFocus = false
        }
        // The two weight-1 spacers split the leftover header width equally, which centers the
        // field between the back and refresh icons.
        header.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
        // The field is 280 dp wide when the screen is at least 600 dp wide and 176 dp otherwise,
        // so a 599 dp screen gets 176.
        header.addView(input, LinearLayout.LayoutParams(
            ui.dp(if (activity.resources.configuration.screenWidthDp >= 600) 280 else 176), ui.dp(31)))
        header.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
        header.addView(ui.icon(R.drawable.lp_refresh_cw, tr(R.string.l10n_clear_search)) {}.apply {
            id = R.id.btn_refresh
        })
        // -1 is MATCH_PARENT, and the header is fixed at 56 dp tall.
        page.addView(header, LinearLayout.LayoutParams(-1, ui.dp(56)))
        page.addView(ui.divider())
        val body = ui.row()
        body.gravity = Gravity.TOP
        val keys = GridLayout(activity).apply {
            id = R.id.keyboard_grid
            // Six 38 dp keys with 1 dp side margins take 240 dp, and adding 16 dp of padding gives
            // 256 dp, which fits the 260 dp panel.
            columnCount = 6
            setBackgroundColor(ThemeManager.barColor)
            setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        }
        val keyboardScroll = ScrollView(activity).apply {
            isFocusable = false
            addView(keys)
        }
        body.addView(keyboardScroll, LinearLayout.LayoutParams(ui.dp(260), -1))
        // The key panel starts GONE on every device, and only the television click listener below
        // ever shows it.
        keyboardScroll.visibility = View.GONE
        if (television) {
            // Each click on the field flips the panel between VISIBLE and GONE.
            input.setOnClickListener {
                keyboardScroll.visibility = if (keyboardScroll.visibility == View.VISIBLE) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }
        val results = ui.column()
        val status = ui.row().apply { setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6)) }
        status.addView(View(activity), LinearLayout.LayoutParams(0, -2, 1f))
        // The status text starts empty until a caller fills it through tv_total_results.
        status.addView(ui.text("", 12f, false, ui.palette.secondary).apply { id = R.id.tv_total_results })
        results.addView(status, LinearLayout.LayoutParams(-1, ui.dp(36)))
        // A height of 0 with weight 1 lets the grid take all the height left below the 36 dp
        // status row.
        results.addView(RecyclerView(activity).apply {
            id = R.id.rv_search_results
            setPadding(ui.dp(8), 0, ui.dp(8), ui.dp(8))
            clipToPadding = false
            layoutManager = GridLayoutManager(activity, 2)
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        body.addView(results, LinearLayout.LayoutParams(0, -1, 1f))
        page.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        // The results grid is the second child, right after the status row
        val rv = results.getChildAt(1) as RecyclerView
        // resize runs on every layout change, so a rotation or a panel toggle sizes the grid
        // again.
        rv.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> CatalogAppearance.resize(activity, rv) }
        // A call is also queued once through post, so it runs after build returns.
        rv.post { CatalogAppearance.resize(activity, rv) }

        return page
    }

    /**
     * numeric is local state that draw captures, so each call to keyboard starts in letter mode.
     */
    fun keyboard(grid: GridLayout, input: EditText, search: () -> Unit) {
        var numeric = false

        fun draw() {
            grid.removeAllViews()
            // Numeric mode shows twelve fixed characters, while letter mode takes its set from
            // LanguagePolicy for the current app language.
            val letters = if (numeric) "0123456789.-" else LanguagePolicy.keyboardCharacters(AppLanguage.current(activity))
            // Each key pairs a label with an action string, and the action keys always come after
            // the characters.
            val keys = letters.map { it.toString() to "character" } + listOf(
                (if (numeric) "ABC" else "123") to "mode",
                tr(R.string.l10n_space) to "space",
                tr(R.string.l10n_delete) to "delete",
                tr(R.string.l10n_clear) to "clear",
                tr(R.string.l10n_search) to "search"
            )
            keys.forEach { (label, action) ->
                grid.addView(ui.text(label, if (label.length == 1) 16f else 11f).apply {
                    gravity = Gravity.CENTER
                    isFocusable = true
                    isClickable = true
                    background = ThemeManager.outlined(activity, ui.dp(7), ui.palette.surface)
                    contentDescription = label
                    // Tags such as keyboard_0 for characters and keyboard_space for actions give
                    // each key a stable name.
                    tag = "keyboard_${if (action == "character") label else action}"
                    maxLines = 2
                    gravity = Gravity.CENTER
                    layoutParams = GridLayout.LayoutParams().apply {
                        // Space, delete, clear and search span two columns (76 dp), while
                        // character and mode keys span one (38 dp).
                        val span = if (action == "character" || action == "mode") 1 else 2
                        columnSpec = GridLayout.spec(GridLayout.UNDEFINED, span)
                        width = ui.dp(span * 38)
                        height = ui.dp(38)
                        setMargins(ui.dp(1), ui.dp(2), ui.dp(1), ui.dp(2))
                    }
                    setOnClickListener {
                        // Characters and spaces are added at the end of the text whatever the
                        // cursor position. Delete removes the last character and does nothing on
                        // empty text, and search calls the supplied callback.
                        when (action) {
                            "character" -> input.append(label)
                            "space" -> input.append(" ")
                            "delete" -> if (input.text.isNotEmpty()) input.text.delete(input.text.length - 1, input.text.length)
                            "search" -> search()
                            "clear" -> input.text.clear()
                            "mode" -> {
                                // The mode key flips numeric and rebuilds every key, because draw
                                // clears the grid first.
                                numeric = !numeric
                                draw()
                            }
                        }
                    }
                })
            }
        }
        // Off television the grid stays empty.
        if (television) draw()
    }
}
