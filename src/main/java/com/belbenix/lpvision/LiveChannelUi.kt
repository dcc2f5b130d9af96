/*
 * Styles the full-screen live-channel overlay and the rounded, state-aware backgrounds used for
 * its rows and buttons. isCompact decides the smaller sizes from screen height, and rowHeight and
 * overlay both rely on it. overlay looks up views by ID in an already inflated root, so root must
 * contain every one of them. It restyles the category column, the channel column, the title and
 * three icon buttons, and gives each button its own selector.
 */
package com.belbenix.lpvision

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

object LiveChannelUi {
    /**
     * Screen heights of 440dp or less count as compact; for example, 411dp gives true and 480dp
     * gives false.
     */
    fun isCompact(context: Context): Boolean =
        context.resources.configuration.screenHeightDp <= 440

    /**
     * These are bare numbers, and this method does no dp conversion on them.
     */
    fun rowHeight(context: Context): Int = if (isCompact(context)) 31 else 45

    /**
     * A StateListDrawable uses the first state that matches, so focused wins over selected, and
     * selected wins over pressed. The empty state set is added last so that it acts as the
     * fallback. Setting overlay to true swaps the fills for translucent ones.
     */
    fun selector(context: Context, overlay: Boolean): StateListDrawable {
        val density = context.resources.displayMetrics.density
        val radius = 8f * density
        val palette = ThemeManager.palette(context)
        val border = palette.border
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), ThemeManager.shape(if (overlay) 0xa0302959.toInt() else palette.surface, radius).apply {
                setStroke((2f * density).toInt(), ThemeManager.focusColor)
            })
            addState(intArrayOf(android.R.attr.state_selected), ThemeManager.shape(if (overlay) 0x90292852.toInt() else 0xff292852.toInt(), radius).apply {
                // The stroke is never thinner than one pixel: a density of 0.75 truncates to 0 and
                // is raised to 1.
                setStroke(density.toInt().coerceAtLeast(1), border)
            })
            addState(intArrayOf(android.R.attr.state_pressed), ThemeManager.shape(0x78373064, radius, ThemeManager.focusColor))
            addState(intArrayOf(), ThemeManager.shape(if (overlay) 0x99111b30.toInt() else ThemeManager.panelColor, radius).apply {
                setStroke(density.toInt().coerceAtLeast(1), border)
            })
        }
    }

    fun overlay(context: Context, root: View) {
        val ui = ScreenUi(context)
        val shortScreen = isCompact(context)
        val categories = root.findViewById<RecyclerView>(R.id.rv_full_categories)
        val channels = root.findViewById<RecyclerView>(R.id.rv_full_channels)

        root.findViewById<View>(R.id.overlay_layout).setBackgroundColor(0x10000000)
        categories.setBackgroundColor(Color.TRANSPARENT)
        (categories.parent as View).apply {
            setBackgroundColor(0xe40c1528.toInt())
            // Assigning layoutParams back to the view makes it request a new layout with the
            // changed width.
            layoutParams = layoutParams.also { it.width = ui.dp(if (shortScreen) 104 else 120) }
            setPadding(0, ui.dp(12), 0, 0)
        }
        (channels.parent as View).apply {
            setBackgroundColor(0xe4111b30.toInt())
            layoutParams = layoutParams.also {
                val widthDp = context.resources.configuration.screenWidthDp
                // The column takes 34% of the screen width, at least 190dp and at most 280dp. For
                // example, 960dp gives 326, capped to 280, and 480dp gives 163, raised to 190.
                it.width = ui.dp(minOf(280, (widthDp * 0.34f).toInt().coerceAtLeast(190)))
            }
        }

        root.findViewById<TextView>(R.id.tv_category_title).apply {
            textSize = 12f
            setTextColor(Color.WHITE)
            setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8))
        }

        mapOf(
            R.id.btn_full_search to R.drawable.lp_search,
            R.id.btn_full_favorites to R.drawable.lp_heart,
            R.id.menu_channel_list to R.drawable.lp_tv,
        ).forEach { (id, iconRes) ->
            root.findViewById<TextView>(id).apply {
                textSize = 11f
                minHeight = ui.dp(36)
                setPadding(ui.dp(10), ui.dp(8), ui.dp(6), ui.dp(8))
                compoundDrawablePadding = ui.dp(6)
                setTextColor(Color.WHITE)
                // mutate() keeps the focus-colour tint off other users of the same icon; bounds must
                // be set because relative compound drawables are drawn at their own bounds.
                setCompoundDrawablesRelative(context.getDrawable(iconRes)!!.mutate().apply {
                    setTint(ThemeManager.focusColor)
                    setBounds(0, 0, ui.dp(16), ui.dp(16))
                }, null, null, null)
                // selector is called once per button, so no two buttons share a drawable or its
                // state.
                background = selector(context, overlay = true)
            }
        }
    }
}
