/*
 * Builds the settings screen as a scrolling grid of tiles and runs the dialog behind each tile.
 * build() lays a fixed list of Item records into rows, and tile() turns each one into a focusable
 * row. An item with an action gets a click listener. Items with no action get no listener here and
 * only carry a view id or tag. The single-choice dialogs go through pick(), which writes the
 * choice only when OK is pressed. Most choices are stored in the "elite_settings" preferences held
 * by the class, but poster density goes to a separate "appearance" file.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class SettingsScreen(private val activity: Activity) {
    private val ui = ScreenUi(activity)
    /**
     * Holds "time_format", "live_format" and one "hidden_<section>" string set per category
     * section; several methods below read and write it.
     */
    private val preferences = activity.getSharedPreferences("elite_settings", Context.MODE_PRIVATE)

    /**
     * The tile copies id into its view id and key into its tag; View.NO_ID and null are the
     * defaults. A null action leaves the tile without a click listener.
     */
    private data class Item(val label: String, val icon: Int, val id: Int = View.NO_ID,
                            val key: String? = null, val action: (() -> Unit)? = null)

    fun build(): View {
        val root = ui.column().apply {
            tag = "vision_settings"
            setBackgroundResource(R.drawable.ino_screen_background)
            addView(EliteLibrary.header(activity, tr(R.string.l10n_settings), R.id.btn_back_settings))
        }
        val items = listOf(
            Item(tr(R.string.l10n_parental_controls), R.drawable.lp_shield_check, R.id.btn_change_password),
            Item(activity.getString(R.string.elite_live_settings), R.drawable.lp_radio) { liveSettings() },
            Item(activity.getString(R.string.elite_general), R.drawable.lp_settings, key = "general_settings") { general() },
            Item(tr(R.string.l10n_interface_language), R.drawable.lp_compass, key = "interface_language") { AppLanguage.choose(activity) },
            Item(tr(R.string.l10n_poster_density), R.drawable.lp_grid_2x2) { posterDensity() },
            Item(activity.getString(R.string.vpn_title), R.drawable.lp_shield_check, key = "vpn_settings") { VpnController.open(activity) },
            Item(activity.getString(R.string.elite_time_format), R.drawable.lp_clock) { timeFormat() },
            Item(activity.getString(R.string.elite_hide_live), R.drawable.lp_radio) { hideCategories("live", DataHolder.liveCategories, R.string.elite_hide_live) },
            Item(activity.getString(R.string.elite_hide_movies), R.drawable.lp_film) { hideCategories("movies", DataHolder.vodCategories, R.string.elite_hide_movies) },
            Item(activity.getString(R.string.elite_hide_series), R.drawable.lp_clapperboard) { hideCategories("series", DataHolder.seriesCategories, R.string.elite_hide_series) },
            Item(activity.getString(R.string.elite_history_live), R.drawable.lp_clock) { clearHistory(ContentType.LIVE, R.string.elite_history_live) },
            Item(activity.getString(R.string.elite_history_movies), R.drawable.lp_clock) { clearHistory(ContentType.VOD, R.string.elite_history_movies) },
            Item(activity.getString(R.string.elite_history_series), R.drawable.lp_clock) { clearHistory(ContentType.SERIES, R.string.elite_history_series) },
            Item(tr(R.string.l10n_check_updates), R.drawable.lp_refresh_cw) { AppUpdates.check(activity, true) },
            Item("FAQ", R.drawable.lp_info) {
                VisionDialogs.builder(activity).setTitle("FAQ").setMessage(R.string.elite_faq)
                    .setPositiveButton(android.R.string.ok, null).show()
            },
            Item(tr(R.string.l10n_clear_cache), R.drawable.lp_refresh_cw, R.id.btn_clear_cache)
        )
        // Screens at least 600dp wide get three columns and a height-based tile size; narrower
        // screens get two columns and a fixed height.
        val wide = activity.resources.configuration.screenWidthDp >= 600
        val columns = if (wide) 3 else 2
        // For example, screenHeightDp 800 gives (800 - 104) / 6 = 116, which is clamped to 92. A
        // height of 400 gives 296 / 6 = 49, which is inside the range.
        val tileHeight = if (wide) ((activity.resources.configuration.screenHeightDp - 104) / 6)
            .coerceIn(38, 92) else 51
        val body = ui.column().apply {
            setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(7))
            // The list has 16 items. With three columns that makes six rows, and the last row
            // holds one tile. With two columns it makes eight full rows.
            items.chunked(columns).forEach { rowItems ->
                addView(ui.row().apply {
                    repeat(columns) { index ->
                        val item = rowItems.getOrNull(index)
                        // Blank Views fill the empty slots in a short last row. Every cell has
                        // weight 1f, so the filler keeps the real tiles at the same width as those
                        // in full rows.
                        val cell = if (item == null) View(activity) else tile(item)
                        addView(cell, LinearLayout.LayoutParams(0, ui.dp(tileHeight), 1f)
                            .apply { setMargins(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3)) })
                    }
                })
            }
            addView(ui.text(activity.getString(R.string.elite_credit), 9f, color = ui.palette.secondary).apply {
                gravity = Gravity.END; this.alpha = .8f; setPadding(0, ui.dp(8), ui.dp(4), ui.dp(2))
            }, LinearLayout.LayoutParams(-1, -2))
            // This view is created with id tv_version_code but is set to GONE, so this screen
            // never shows it.
            addView(TextView(activity).apply { id = R.id.tv_version_code; visibility = View.GONE })
        }
        // A height of 0 with weight 1 makes the ScrollView take the space left under the header.
        // isFillViewport stretches the body when it is shorter than that space.
        root.addView(ScrollView(activity).apply { addView(body); isFillViewport = true },
            LinearLayout.LayoutParams(-1, 0, 1f))
        return root
    }

    private fun tile(item: Item): View = ui.row().apply {
        // The label doubles as the content description because the icon is hidden from
        // accessibility services.
        id = item.id; tag = item.key; isFocusable = true; isClickable = true; contentDescription = item.label
        background = ThemeManager.outlined(activity, ui.dp(10), ui.palette.surface)
        setPadding(ui.dp(10), 0, ui.dp(6), 0)
        addView(ui.icon(item.icon).apply {
            setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
            background = ThemeManager.shape(0xFF43355A.toInt(), ui.dp(8))
            setColorFilter(ThemeManager.focusColor)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ui.dp(30), ui.dp(30)))
        // Text size grows with screen width. At 960dp it is 15.36; at 600dp the raw 9.6 is clamped
        // up to 13.
        addView(ui.text(item.label, (activity.resources.configuration.screenWidthDp * .016f).coerceIn(13f, 23f)).apply {
            maxLines = 2
        }, LinearLayout.LayoutParams(0, -2, 1f))
        item.action?.let { action -> setOnClickListener { action() } }
    }

    private fun general() {
        VisionDialogs.builder(activity).setTitle(R.string.elite_general)
            .setItems(arrayOf(tr(R.string.l10n_device_mode), tr(R.string.l10n_continue_watching),
                activity.getString(R.string.elite_sign_out))) { _, index ->
                when (index) {
                    // The restart lambda is passed as a callback, so it runs only when
                    // DeviceMode.choose invokes it.
                    0 -> DeviceMode.choose(activity) { DeviceMode.restart(activity) }
                    1 -> activity.startActivity(Intent(activity, ContinueWatchingActivity::class.java))
                    2 -> EliteLibrary.signOut(activity)
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun timeFormat() {
        // A missing value defaults to "24". Only the exact string "12" preselects the first
        // option; any other value preselects the 24-hour one.
        val selected = if (preferences.getString("time_format", "24") == "12") 0 else 1
        pick(R.string.elite_time_format, arrayOf(activity.getString(R.string.elite_twelve),
            activity.getString(R.string.elite_twenty_four)), selected) {
            preferences.edit().putString("time_format", if (it == 0) "12" else "24").apply()
        }
    }

    private fun posterDensity() {
        // Index 0 means compact. The callback stores "compact_catalog" as true only when index 0
        // is picked.
        val selected = if (CatalogAppearance.compact(activity)) 0 else 1
        pick(R.string.l10n_poster_density, arrayOf(tr(R.string.l10n_compact), tr(R.string.l10n_comfortable)), selected) {
            activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
                .putBoolean("compact_catalog", it == 0).apply()
        }
    }

    private fun liveSettings() {
        // A missing value counts as "ts". Any stored value other than "ts" preselects the HLS
        // option.
        val selected = if (preferences.getString("live_format", "ts") == "ts") 0 else 1
        pick(R.string.elite_live_settings, arrayOf("MPEGTS (TS)", "HLS (M3U8)"), selected) {
            preferences.edit().putString("live_format", if (it == 0) "ts" else "m3u8").apply()
        }
    }

    private fun pick(title: Int, labels: Array<String>, selected: Int, choose: (Int) -> Unit) {
        // current follows the radio taps and is passed to choose only on OK. Cancel drops it.
        // Pressing OK without a tap commits the preselected index.
        var current = selected
        VisionDialogs.builder(activity).setTitle(title)
            .setSingleChoiceItems(labels, selected) { _, index -> current = index }
            .setPositiveButton(android.R.string.ok) { _, _ -> choose(current) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun hideCategories(section: String, categories: List<Category>, title: Int) {
        // Repeated category ids are collapsed to their first entry. Each checkbox index then maps
        // to one id, and the stored set gets no duplicate choices.
        val uniqueCategories = categories.distinctBy { it.categoryId }
        val hidden = EliteLibrary.hidden(activity, section)
        // The listener writes into this array while the dialog is open, and the OK handler reads
        // it afterwards.
        val checked = BooleanArray(uniqueCategories.size) { hidden.contains(uniqueCategories[it].categoryId) }
        VisionDialogs.builder(activity).setTitle(title)
            .setMultiChoiceItems(uniqueCategories.map { it.categoryName }.toTypedArray(), checked) { _, index, value ->
                checked[index] = value
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val selected = uniqueCategories.filterIndexed { index, _ -> checked[index] }.map { it.categoryId }.toSet()
                // Hidden ids that are not in this list are kept, and only ids in the list are
                // replaced by the checked ones. For example, hidden {a, x}, list {a, b} and only b
                // checked give ({a, x} - {a, b}) + {b} = {x, b}. The neutral button ignores the
                // checkboxes and adds every listed id to the hidden set.
                val categoryIds = uniqueCategories.map { it.categoryId }.toSet()
                preferences.edit().putStringSet("hidden_$section", (hidden - categoryIds) + selected).apply()
            }.setNeutralButton(R.string.elite_select_all) { _, _ ->
                preferences.edit().putStringSet("hidden_$section", hidden + uniqueCategories.map { it.categoryId }).apply()
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun clearHistory(type: ContentType, title: Int) {
        // History for the given type is cleared only after the yes button is pressed; the no
        // button just closes the dialog.
        VisionDialogs.builder(activity).setTitle(title).setMessage(R.string.elite_clear_history)
            .setPositiveButton(R.string.elite_yes) { _, _ -> HistoryManager.clearHistory(activity, type) }
            .setNegativeButton(R.string.elite_no, null).show()
    }
}
