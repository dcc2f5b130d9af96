/*
 * Builds focus outlines and D-pad up behaviour for navigating the screens with a remote. outline
 * and signIn return state-list backgrounds that change look only while a view is focused or
 * pressed. home needs views tagged "home_topbar" and "home_scroll" already in the tree, and does
 * nothing if either is missing. It outlines the header's clickable targets and gives every other
 * focusable view a key listener that sends focus to a header target when up is pressed at the top
 * edge.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.StateListDrawable
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import kotlin.math.abs

object RemoteFocus {
    fun outline(context: Context): StateListDrawable {
        val selector = StateListDrawable()
        val density = context.resources.displayMetrics.density
        val focused = ThemeManager.shape(Color.TRANSPARENT, 6f * density)
        focused.setStroke((3f * density).toInt(), ThemeManager.focusColor)
        // A StateListDrawable uses the first state that matches, so the focused entry must come
        // before the empty catch-all, or the outline would never show.
        selector.addState(intArrayOf(android.R.attr.state_focused), focused)
        selector.addState(intArrayOf(), ThemeManager.shape(Color.TRANSPARENT))
        return selector
    }

    fun signIn(button: Button) {
        val context = button.context
        val palette = ThemeManager.palette(context)
        val density = button.resources.displayMetrics.density
        // Clearing the tint keeps a theme tint from recolouring the state drawables set below.
        button.backgroundTintList = null
        button.background = StateListDrawable().apply {
            // Focused draws the focus colour with a white 3dp stroke, pressed draws the same fill
            // without the stroke, and otherwise the accent colour is shown; text turns black in
            // both highlighted states.
            addState(
                intArrayOf(android.R.attr.state_focused),
                ThemeManager.shape(ThemeManager.focusColor, 6f * density).apply {
                    setStroke((3f * density).toInt(), Color.WHITE)
                }
            )
            addState(intArrayOf(android.R.attr.state_pressed), ThemeManager.shape(ThemeManager.focusColor, 6f * density))
            addState(intArrayOf(), ThemeManager.shape(palette.accent, 6f * density))
        }
        button.setTextColor(
            ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_focused),
                    intArrayOf(android.R.attr.state_pressed),
                    intArrayOf()
                ),
                intArrayOf(Color.BLACK, Color.BLACK, palette.onAccent)
            )
        )
        button.isFocusable = true
    }

    fun home(root: ViewGroup) {
        val header = root.findViewWithTag<ViewGroup>("home_topbar") ?: return
        val scroll = root.findViewWithTag<ViewGroup>("home_scroll") ?: return
        val topTargets = ThemeManager.descendants(header).filter { it.isFocusable && it.isClickable }
        topTargets.forEach { target ->
            if (target.id == View.NO_ID) target.id = View.generateViewId()
            target.foreground = outline(target.context)
        }
        // Header views are excluded so the header keeps its default navigation and only views
        // outside it get the jump listener.
        val headerViews = ThemeManager.descendants(header).toSet()
        val bodyTargets = ThemeManager.descendants(root).filter { it.isFocusable && headerViews.contains(it).not() }
        // D-pad up from the content or a navigation bar above it jumps to the horizontally closest header target
        bodyTargets.forEach { target ->
            target.setOnKeyListener { view, code, event ->
                val chain = generateSequence(view.parent as? View) { it.parent as? View }.toList()
                val inContent = chain.contains(scroll)
                // This counts only when the navigation bar lies wholly above the scroll area, for
                // example a bar bottom of 120 against a scroll top of 120 or lower.
                val inTopNavigation = chain.find { it.tag == "home_navigation" }?.let { navigation ->
                    val navigationBounds = Rect().also { navigation.getGlobalVisibleRect(it) }
                    val scrollBounds = Rect().also { scroll.getGlobalVisibleRect(it) }
                    navigationBounds.bottom <= scrollBounds.top
                } == true
                if (code != KeyEvent.KEYCODE_DPAD_UP || event.action != KeyEvent.ACTION_DOWN || !inContent && !inTopNavigation) return@setOnKeyListener false
                // Inside the content, a view found above the current one within the scroll means
                // the key is not at the top edge, so the default handling runs and the jump
                // happens only from the topmost item.
                val next = if (inContent) FocusFinder.getInstance().findNextFocus(scroll, view, View.FOCUS_UP) else null
                if (next != null && next != scroll) return@setOnKeyListener false
                val source = Rect()
                view.getGlobalVisibleRect(source)
                // The nearest target is chosen by horizontal centre distance alone: with a source
                // centre of 500 and targets at 100 and 620, the target at 620 wins with a distance
                // of 120. On a tie, the earlier target in the list wins.
                val target = topTargets.filter { it.isShown && it.isEnabled }.minByOrNull {
                    val bounds = Rect()
                    it.getGlobalVisibleRect(bounds)
                    abs(bounds.centerX() - source.centerX())
                } ?: return@setOnKeyListener false
                // The key is consumed only if requestFocus actually moved focus.
                target.requestFocus()
            }
        }
    }
}
