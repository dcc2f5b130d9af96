/*
 * Builds themed views in code, using a palette read once when the object is created. Each builder
 * returns a new view that is not yet attached; sizes are given in dp and turned into pixels
 * through dp.
 */
package com.belbenix.lpvision

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat

class ScreenUi(val context: Context) {
    val palette = ThemeManager.palette(context)

    /**
     * The result is truncated, so 10 at density 2.75 gives 27 pixels.
     */
    fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun text(value: String, size: Float = 14f, bold: Boolean = false, color: Int = palette.foreground) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        letterSpacing = 0f
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    fun icon(resource: Int, label: String = "", action: (() -> Unit)? = null) = ImageView(context).apply {
        setImageResource(resource)
        contentDescription = label
        // The logo keeps its own colours, and every other icon is tinted with the foreground
        // colour.
        if (resource != R.drawable.lp_logo) setColorFilter(palette.foreground)
        TooltipCompat.setTooltipText(this, label)
        setPadding(dp(10), dp(10), dp(10), dp(10))
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        // Only icons with an action become focusable and get the selector background, so icons
        // used only for display stay out of the D-pad path.
        if (action != null) {
            isFocusable = true
            background = ThemeManager.selector(context)
            setOnClickListener { action() }
        }
    }

    /**
     * A view that still has a parent cannot be added to another ViewGroup, so this frees it and
     * returns it for reuse.
     */
    fun detach(view: View): View = view.apply { (parent as? ViewGroup)?.removeView(this) }

    fun divider() = View(context).apply {
        setBackgroundColor(palette.border)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1))
    }

    fun section(label: String) = text(label, 12f, true, palette.secondary).apply {
        setPadding(dp(8), dp(18), dp(8), dp(8))
    }
}
