/*
 * Builds the top bar for a library section screen. It holds a back button that finishes the
 * activity, a logo, the section title, a search control and shortcut icons to Live TV, Movies,
 * Series and Settings. Sizes and content depend on two screen flags: compact (short or narrow
 * screens) and wide (at least 600dp across). The caller passes the section's string resource, an
 * id for the search control and a search callback, and places the returned row itself.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout

object LibraryHeader {
    fun build(
        activity: Activity,
        section: Int,
        searchId: Int,
        search: () -> Unit,
    ): LinearLayout {
        val ui = ScreenUi(activity)
        val configuration = activity.resources.configuration
        // Compact unless the screen is both at least 440dp tall and 500dp wide, so a 900x400dp
        // landscape phone is compact and wide at once.
        val compactHeader = !(
            configuration.screenHeightDp >= 440 &&
                configuration.screenWidthDp >= 500
            )
        val wide = activity.resources.configuration.screenWidthDp >= 600
        val iconSize = if (compactHeader) 36 else 48
        val row = ui.row().apply {
            setBackgroundColor(ThemeManager.barColor)
            // On wide screens the start padding grows with width, e.g. 800dp gives 800 × 0.043 =
            // 34.4, truncated to 34dp.
            setPadding(
                ui.dp(
                    if (wide) {
                        (activity.resources.configuration.screenWidthDp * 0.043f).toInt()
                    } else {
                        4
                    },
                ),
                0,
                ui.dp(if (wide) 10 else 4),
                0,
            )
        }
        row.addView(
            ui.icon(R.drawable.lp_arrow_left, tr(R.string.l10n_back_home)) {
                // Back finishes this activity instead of starting another, returning to whatever
                // lies below it in the stack.
                activity.finish()
            },
            LinearLayout.LayoutParams(
                ui.dp(iconSize),
                ui.dp(iconSize),
            ).apply { marginEnd = ui.dp(3) },
        )
        row.addView(
            ui.icon(R.drawable.lp_logo).apply {
                setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
                // The logo gets no label and is skipped by accessibility services.
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(
                ui.dp(if (compactHeader) 25 else 35),
                ui.dp(if (compactHeader) 25 else 35),
            ).apply { marginEnd = ui.dp(8) },
        )
        // Zero width with a weight lets the title take the space left after the fixed-size icons,
        // shared with a wide search field at 1.2 to 0.85, and cut off with an ellipsis when too
        // long.
        row.addView(
            ui.text(
                tr(section),
                if (compactHeader) 19f else 28f,
                true,
            ).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                if (wide) 1.2f else 1f,
            ),
        )
        row.addView(
            ui.row().apply {
                // The caller's id lets other code find this search view after the row is built.
                id = searchId
                contentDescription = tr(R.string.l10n_search)
                background = ThemeManager.outlined(
                    activity,
                    ui.dp(24),
                    ui.palette.surface,
                    ui.palette.border,
                )
                foreground = RemoteFocus.outline(activity)
                isFocusable = true
                // Wide screens show a labelled search field, narrow ones only the icon.
                if (wide) {
                    setPadding(ui.dp(16), 0, ui.dp(7), 0)
                    addView(
                        ui.text(
                            tr(R.string.l10n_search),
                            if (compactHeader) 14f else 19f,
                        ),
                        LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1f,
                        ),
                    )
                }
                // This icon is always added, so narrow screens get a 34dp icon-only button and
                // wide screens a field with label and icon.
                addView(
                    ui.icon(R.drawable.lp_search, "").apply {
                        setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
                    },
                    LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)),
                )
                // The whole outlined row is the click target, not just the icon.
                setOnClickListener { search() }
            },
            LinearLayout.LayoutParams(
                if (wide) 0 else ui.dp(34),
                ui.dp(if (compactHeader) 32 else 43),
                if (wide) .85f else 0f,
            ).apply { marginEnd = ui.dp(if (wide) 12 else 4) },
        )
        // Narrow screens leave out the shortcut to the current section.
        listOf(
            Triple(R.string.l10n_live_tv, R.drawable.elite_live, MainActivity::class.java),
            Triple(R.string.l10n_movies, R.drawable.elite_movies, MovieCategoryActivity::class.java),
            Triple(R.string.l10n_series, R.drawable.elite_series, SeriesCategoryActivity::class.java),
            Triple(R.string.l10n_settings, R.drawable.lp_settings, SettingsActivity::class.java),
        ).filter { it.first != section || wide }.forEach { (label, icon, destination) ->
            row.addView(
                ui.icon(icon, tr(label)) {
                    // The guard only matters on wide screens, where the current section's icon is
                    // kept but must not relaunch itself. CLEAR_TOP with SINGLE_TOP reuses a
                    // running instance of the target in the task instead of stacking a new copy.
                    if (label != section) activity.startActivity(
                        DeviceMode.route(
                            activity,
                            Intent(activity, destination)
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                                ),
                        ),
                    )
                }.apply {
                    // The current section shows as a highlighted, inert marker that focus, clicks
                    // and accessibility services all skip.
                    if (label == section) {
                        importantForAccessibility =
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        setColorFilter(ThemeManager.focusColor)
                        background = ThemeManager.shape(0xFF292852.toInt(), ui.dp(10))
                    }
                    isFocusable = label != section
                    isClickable = label != section
                    foreground = RemoteFocus.outline(activity)
                    setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
                },
                LinearLayout.LayoutParams(
                    ui.dp(if (wide) iconSize else 34),
                    ui.dp(if (wide) iconSize else 34),
                ),
            )
        }
        return row
    }
}
