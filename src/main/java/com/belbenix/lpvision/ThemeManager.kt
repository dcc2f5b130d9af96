/*
 * Styles activities with a dark purple palette. palette picks the colours for a given activity,
 * and shape, outlined and selector build the drawables that show state. applyScreen walks an
 * activity's view tree to hide system bars, pad for cutouts and the keyboard, and recolour cards,
 * toolbar icons, detail buttons and, for light palettes, text and vector icons. It reads the first
 * child of android.R.id.content, so it must run after setContentView. Home, player and specially
 * tagged screens return early and only get the bar and inset handling.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.VectorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.ui.PlayerView
import kotlin.math.max

object ThemeManager {
    /**
     * light selects the VisionLight theme and turns on the text and icon recolouring pass in
     * applyScreen; the other fields default to white on grey tones.
     */
    data class Palette(
        val background: Int,
        val surface: Int,
        val accent: Int,
        val foreground: Int = Color.WHITE,
        val secondary: Int = Color.parseColor("#ADB2BE"),
        val border: Int = Color.parseColor("#303139"),
        val onAccent: Int = Color.WHITE,
        val light: Boolean = false
    )
    val backgroundColor = 0xFF151120.toInt()
    val barColor = 0xFF21192D.toInt()
    val panelColor = 0xFF241B33.toInt()
    val focusColor = 0xFFCAA6FF.toInt()
    val purple = 0xFF7459AB.toInt()
    private val appPalette = Palette(
        background = backgroundColor,
        surface = 0xFF302641.toInt(),
        accent = purple,
        foreground = 0xFFF5F4FC.toInt(),
        secondary = 0xFFCEC4DC.toInt(),
        border = 0xFF594969.toInt()
    )
    fun isTv(context: Context): Boolean = DeviceMode.isTv(context)
    /**
     * Both player activities get a black background with panelColor as the surface; every other
     * context gets appPalette unchanged.
     */
    fun palette(context: Context): Palette = if (context is PlayerActivity || context is TvPlayerActivity) appPalette.copy(background = Color.BLACK, surface = panelColor) else appPalette

    /**
     * radius accepts any Number, so callers may pass Int or Float; the stroke is a fixed 2 px and
     * is added only when stroke is non-null, and fill 0 is fully transparent.
     */
    fun shape(fill: Int, radius: Number = 0f, stroke: Int? = null) = GradientDrawable().apply { setColor(fill); cornerRadius = radius.toFloat(); stroke?.let { setStroke(2, it) } }
    /**
     * A StateListDrawable uses the first state that matches, so focused wins over pressed and the
     * empty state list acts as the default. The focus stroke is 2dp and the default stroke 1dp,
     * each at least 1 px; with density 2.625 they come to 5 px and 2 px.
     */
    fun outlined(context: Context, radius: Number, fill: Int, stroke: Int = appPalette.border) = StateListDrawable().apply {
        val density = context.resources.displayMetrics.density
        addState(intArrayOf(android.R.attr.state_focused), shape(0xFF43355A.toInt(), radius).apply { setStroke((density * 2).toInt().coerceAtLeast(1), focusColor) })
        addState(intArrayOf(android.R.attr.state_pressed), shape(0xFF543E6F.toInt(), radius, focusColor))
        addState(intArrayOf(), shape(fill, radius).apply { setStroke(density.toInt().coerceAtLeast(1), stroke) })
    }
    /**
     * Focused and selected both draw a 6dp-radius accent outline. With overlay the fill is
     * transparent, so it can sit as a foreground over another background; otherwise it fills with
     * the palette surface.
     */
    fun selector(context: Context, overlay: Boolean = false) = run {
        val accent = focusColor
        val p = palette(context)
        val r = 6f * context.resources.displayMetrics.density
        StateListDrawable().apply { addState(intArrayOf(android.R.attr.state_focused), shape(if (overlay) 0 else p.surface, r, accent)); addState(intArrayOf(android.R.attr.state_selected), shape(if (overlay) 0 else p.surface, r, accent)); addState(intArrayOf(), shape(0, r)) }
    }
    /**
     * Depth-first preorder list that includes root; every call rebuilds the whole list, and
     * applyScreen may call it three times.
     */
    fun descendants(root: View): List<View> = buildList { add(root); if (root is ViewGroup) for (i in 0 until root.childCount) addAll(descendants(root.getChildAt(i))) }
    fun applyScreen(activity: Activity) {
        // Returns silently when no content view has been set yet.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val root = content.getChildAt(0) ?: return
        // Black behind the root, so the padded cutout areas show black.
        content.setBackgroundColor(Color.BLACK)

        val insetsController = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Hidden bars reappear only briefly when the user swipes from an edge.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())

        // Bottom padding is the larger of the cutout and keyboard heights, so with no bottom
        // cutout and an 800 px keyboard it is 800. Insets are returned unconsumed, so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            v.setPadding(cutout.left, cutout.top, cutout.right, max(cutout.bottom, ime))
            insets
        }
        // Makes the listener run now rather than waiting for the next inset change.
        ViewCompat.requestApplyInsets(content)

        val p = palette(activity)
        // Screens excluded here keep their own colours and get only the black background, hidden
        // bars and inset padding set above.
        if (activity is HomeActivity || root.tag in setOf("vision_home", "vision_settings", "elite_library", "elite_account_screen") || activity is PlayerActivity || activity is TvPlayerActivity) return
        activity.setTheme(if (p.light) R.style.VisionLight else R.style.VisionDark)
        root.setBackgroundResource(R.drawable.ino_screen_background)
        // Cards get a 10dp radius and no shadow; the two player cards stay black.
        descendants(root).filterIsInstance<CardView>().forEach { card ->
            card.radius = 10f * activity.resources.displayMetrics.density
            card.setCardBackgroundColor(if (card.id in setOf(R.id.player_container, R.id.card_player)) Color.BLACK else p.surface)
            card.cardElevation = 0f
        }
        // Each listed toolbar icon is swapped and tinted; ids missing from this layout are skipped
        // by the safe call.
        listOf(R.id.iv_search to R.drawable.lp_search, R.id.iv_history to R.drawable.lp_clock, R.id.iv_settings to R.drawable.lp_settings, R.id.iv_profile to R.drawable.lp_user, R.id.iv_messages to R.drawable.lp_bell, R.id.iv_reload to R.drawable.lp_refresh_cw).forEach { (id, icon) -> activity.findViewById<ImageView>(id)?.let { it.setImageResource(icon); it.setColorFilter(p.foreground) } }

        if (activity is MovieDetailsActivity || activity is SeriesDetailsActivity) {
            // Takes every TextView, Buttons included, that has an ancestor with id layout_buttons.
            val buttons = descendants(root).filterIsInstance<TextView>().filter { v -> generateSequence(v.parent as? View) { it.parent as? View }.any { it.id == R.id.layout_buttons } }
            // btn_full_screen gets an accent fill and stroke and the others get surface with
            // border. The transparent selector foreground adds the focus ring on top.
            buttons.forEach { button -> val primary = button.id == R.id.btn_full_screen; button.background = outlined(activity, 10f * activity.resources.displayMetrics.density, if (primary) p.accent else p.surface, if (primary) p.accent else p.border); button.foreground = selector(activity, true); button.setTextColor(p.foreground); button.compoundDrawablesRelative.filterNotNull().forEach { it.setTint(p.foreground) } }
        }

        if (p.light) {
            // Only plain View instances without an id (-1 is View.NO_ID) among the root's direct
            // children are made transparent.
            if (root is ViewGroup) for (index in 0 until root.childCount) { val v=root.getChildAt(index); if(v.javaClass == View::class.java && v.id == -1) v.setBackgroundColor(Color.TRANSPARENT) }
            activity.findViewById<ImageView>(R.id.iv_bg_wallpaper)?.visibility = View.GONE
            // Views under the login banner, the player cards or any PlayerView keep their colours.
            // Button text and catalog_category text keep theirs too. EditTexts also get the
            // secondary hint colour and an outlined surface, and vector icons are tinted except
            // for logos and posters.
            descendants(root).forEach { v -> val keepsColours=generateSequence(v.parent as? View){it.parent as? View}.any{it.id in setOf(R.id.card_banner_login,R.id.card_player,R.id.player_container)||it is PlayerView}; if(!keepsColours && v is TextView && v !is Button && v.tag != "catalog_category"){v.setTextColor(p.foreground);if(v is EditText){v.setHintTextColor(p.secondary);v.background=shape(p.surface,6f*activity.resources.displayMetrics.density,p.border)}}; if(!keepsColours&&v is ImageView&&v.id!=R.id.login_logo&&v.id!=R.id.iv_logo_top&&v.id!=R.id.iv_poster&&v.id!=R.id.iv_channel_logo&&v.drawable is VectorDrawable) v.setColorFilter(p.foreground) }
        }
    }
}
