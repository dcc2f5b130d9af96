/*
 * Rebuilds the login screen at runtime and themes it. `apply` detaches views from the inflated
 * layout by id and removes the old sidebar and main panes. It then re-parents those views into a
 * new shell holding a form pane and a media pane, sized for television, compact-height or portrait
 * layouts. Because it looks views up by id, it must run after the layout is set, and a tag on the
 * root makes any later call return early. `refreshColors` recolours text, inputs, icons and the
 * three modal dialogs from the ThemeManager palette, and can be called again on its own after a
 * theme change.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

object LoginAppearance {
    fun apply(activity: Activity, television: Boolean = ThemeManager.isTv(activity)) {
        val root = activity.findViewById<ConstraintLayout>(R.id.login_root)
        // The tag guard stops views that have already been moved from being picked and re-parented
        // again, and stops a second shell from being added to the root.
        if (root.tag == "login_rebuilt") return
        root.tag = "login_rebuilt"
        val density = activity.resources.displayMetrics.density
        val tv = television
        // Television is never compact. A phone in landscape reporting 400dp of screen height is
        // compact, so paddings and heights below shrink.
        val compact = !tv && activity.resources.configuration.screenHeightDp < 440
        val portrait = !tv &&
            activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val p = ThemeManager.palette(activity)

        val nativeSidebar = activity.findViewById<View>(R.id.sidebar_container)
        val nativeMain = activity.findViewById<View>(R.id.main_content)
        // The status view is optional and found by tag. It is detached here and re-added at the
        // end of the form only if it exists.
        val status = root.findViewWithTag<View>("login_status")?.also {
            (it.parent as ViewGroup).removeView(it)
        }

        // Each pick detaches the view first, because `addView` rejects a child that still has a
        // parent.
        val logo = activity.pick(R.id.login_logo)
        val userForm = activity.pick(R.id.layout_user_login)
        val macForm = activity.pick(R.id.layout_mac_login)
        val login = activity.pick(R.id.btn_login) as Button
        val switchMode = activity.pick(R.id.btn_switch_mode) as Button
        val progress = activity.pick(R.id.login_progress)
        val banner = activity.pick(R.id.card_banner_login) as CardView
        val banners = activity.pick(R.id.rv_highlights_login)
        val links = listOf(
            Triple(activity.pick(R.id.card_support_login) as CardView, tr(R.string.l10n_support), R.drawable.lp_user),
            Triple(activity.pick(R.id.card_events_login) as CardView, tr(R.string.l10n_events), R.drawable.lp_calendar_days),
            Triple(activity.pick(R.id.card_news_login) as CardView, tr(R.string.l10n_news), R.drawable.lp_bell)
        )

        // The old sidebar and main panes are replaced by the new shell.
        root.removeView(nativeSidebar)
        root.removeView(nativeMain)

        val shell = LinearLayout(activity).apply {
            orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            // On a phone the horizontal padding is 16dp and the vertical padding is 12dp, or 5dp
            // when compact. On television it is 32dp and 24dp.
            setPadding(dp(density, if (tv) 32 else 16), dp(density, if (tv) 24 else if (compact) 5 else 12),
                dp(density, if (tv) 32 else 16), dp(density, if (tv) 24 else if (compact) 5 else 12))
        }

        val formScroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            isFillViewport = true
        }

        // Integrated login form panel.
        val form = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(density, 8), dp(density, if (compact) 4 else 12),
                dp(density, 8), dp(density, if (compact) 4 else 12))
        }
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(logo, LinearLayout.LayoutParams(dp(density, if (tv) 38 else 30), dp(density, if (tv) 38 else 30)))
        header.addView(styledText(activity, p, activity.getString(R.string.app_name), if (tv) 20f else 18f, true), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(density, 10) })
        form.addView(header)
        form.addView(styledText(activity, p, tr(R.string.l10n_welcome_back), if (tv) 28f else 23f, true), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(density, if (tv) 32 else if (compact) 10 else 15); bottomMargin = dp(density, if (compact) 8 else 13)
        })
        form.addView(userForm, LinearLayout.LayoutParams(-1, -2))
        form.addView(macForm, LinearLayout.LayoutParams(-1, -2))
        // Only inputs inside the user form are resized here. The cast needs each input's parent to
        // be a `LinearLayout`, otherwise it throws `ClassCastException`.
        ThemeManager.descendants(userForm).filterIsInstance<EditText>().forEach { input ->
            input.textSize = if (tv) 15f else 14f
            input.background = ThemeManager.outlined(activity, dp(density, 10).toFloat(), p.surface, p.border)
            input.setPadding(dp(density, 14), 0, dp(density, 14), 0)
            (input.layoutParams as LinearLayout.LayoutParams).apply {
                height = dp(density, if (compact) 36 else 44)
                // Only the password field gets a top margin, which separates it from the field
                // above. Every other input's margin is reset to zero.
                topMargin = if (input.id == R.id.et_password) dp(density, if (compact) 5 else 8) else 0
            }.also { input.layoutParams = it }
        }
        form.addView(login, LinearLayout.LayoutParams(-1, dp(density, if (compact) 38 else 44)).apply { topMargin = dp(density, if (compact) 8 else 14) })
        login.textSize = if (tv) 15f else 14f
        login.letterSpacing = 0f
        login.backgroundTintList = android.content.res.ColorStateList.valueOf(p.accent)
        // The tint is set to the accent colour, then the background is replaced by a rounded
        // accent shape with 6dp corners.
        login.background = ThemeManager.shape(p.accent, dp(density, 6).toFloat())
        login.setTextColor(0xFFFFFFFF.toInt())
        form.addView(switchMode, LinearLayout.LayoutParams(-1, dp(density, 38)).apply { topMargin = dp(density, 6) })
        switchMode.textSize = 12f
        switchMode.letterSpacing = 0f
        switchMode.backgroundTintList = null; switchMode.background = ThemeManager.selector(activity)
        form.addView(progress, LinearLayout.LayoutParams(dp(density, 24), dp(density, 24)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(density, 6) })
        if (status != null) form.addView(status, LinearLayout.LayoutParams(-1, -2))
        formScroll.addView(form)
        // In portrait the form is taken back out of `formScroll`, so the outer portrait scroll
        // view is the only scroller. In landscape the form pane is `formScroll` itself.
        val formPane: ViewGroup = if (portrait) {
            formScroll.removeView(form)
            form
        } else formScroll
        // Here `-1` is MATCH_PARENT and `-2` is WRAP_CONTENT. Landscape gives the form a fixed
        // 260dp width (300dp on TV) at full height, plus a right gap before the media pane.
        // Portrait makes it full width with wrapped height.
        shell.addView(formPane, LinearLayout.LayoutParams(if (portrait) -1 else dp(density, if (tv) 300 else 260), if (portrait) -2 else -1).apply {
            if (!portrait) rightMargin = dp(density, if (tv) 32 else 16)
        })

        // Highlight/media panel with support, events and news links.
        val media = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        banner.apply {
            radius = dp(density, 12).toFloat(); cardElevation = 0f; setCardBackgroundColor(Color.TRANSPARENT)
        }.also { media.addView(it, LinearLayout.LayoutParams(-1, dp(density, if (tv) 320 else if (portrait) 200 else 160))) }
        activity.findViewById<TextView?>(R.id.tv_movie_title)?.apply { textSize = if (tv) 24f else 18f; maxLines = 2 }
        media.addView(styledText(activity, p, tr(R.string.l10n_now_showing), if (tv) 20f else 16f, true), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(density, 14); bottomMargin = dp(density, 10)
        })
        media.addView(banners, LinearLayout.LayoutParams(-1, dp(density, if (tv) 200 else 144)))
        val tools = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        // Each link card's existing children are cleared and replaced by an icon-and-label row.
        // The label also becomes the content description. Weight 1 with zero width splits the row
        // equally among the three cards.
        links.forEach { (card, label, icon) ->
            card.apply {
                removeAllViews(); radius = dp(density, 10).toFloat(); setCardBackgroundColor(p.surface)
                contentDescription = label
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER
                    addView(ImageView(activity).apply { setImageResource(icon) }, LinearLayout.LayoutParams(dp(density, 18), dp(density, 18)))
                    addView(styledText(activity, p, label, 12f), LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(density, 8) })
                }, ViewGroup.LayoutParams(-1, -1))
            }.also { tools.addView(it, LinearLayout.LayoutParams(0, dp(density, 42), 1f).apply { rightMargin = dp(density, 8) }) }
        }
        media.addView(tools, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(density, 16) })
        // In portrait the media column is not wrapped, because the whole shell scrolls. In
        // landscape it scrolls on its own beside the fixed form.
        val mediaRoot = if (portrait) media else ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false; addView(media)
        }
        // In landscape the media pane takes the width left after the form, via weight 1 and zero
        // width.
        shell.addView(mediaRoot, LinearLayout.LayoutParams(if (portrait) -1 else 0, if (portrait) -2 else -1, if (portrait) 0f else 1f).apply {
            if (portrait) topMargin = dp(density, 12)
        })

        val portraitScroll = if (portrait) ScrollView(activity).apply { isVerticalScrollBarEnabled = false; addView(shell) } else shell
        // Index 1 puts the shell above the root's first child and beneath any children that follow
        // it.
        root.addView(portraitScroll, 1, ConstraintLayout.LayoutParams(-1, -1))
        if (!tv && !portrait) activity.findViewById<ImageView>(R.id.banner_tmdb).scaleType = ImageView.ScaleType.FIT_CENTER
        // The background image is dimmed to 12% opacity so the panels stay readable over it.
        activity.findViewById<ImageView>(R.id.login_bg).alpha = 0.12f
        // This call themes the newly built views, such as the header texts and link labels, which
        // were created with only a foreground colour.
        refreshColors(activity)
    }

    // Detaches the view from its current parent so it can be re-parented.
    private fun Activity.pick(id: Int): View = (findViewById<View>(id).also { (it.parent as ViewGroup).removeView(it) })
    /**
     * Values truncate toward zero. For example, 16 at density 2.75 gives 44.0, which becomes 44px,
     * and 10 at density 1.33 gives 13.3, which becomes 13px.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
    private fun styledText(activity: Activity, palette: ThemeManager.Palette, text: String, size: Float, strong: Boolean = false): TextView = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(palette.foreground)
        includeFontPadding = false
        if (strong) setTypeface(typeface, Typeface.BOLD)
    }

    fun refreshColors(activity: Activity) {
        val p = ThemeManager.palette(activity)
        val root = activity.findViewById<View>(R.id.login_root)
        val protected = setOf(
            R.id.card_banner_login, R.id.rv_highlights_login
        )
        ThemeManager.descendants(root).forEach { view ->
            val isProtected = generateSequence(view.parent as? View) { it.parent as? View }.any { it.id in protected }
            if (!isProtected && view is TextView) view.setTextColor(p.foreground)
            // `EditText` is a `TextView`, so an unprotected input also gets the foreground text
            // colour above. The hint colour and outlined background are applied regardless of
            // protection.
            if (view is EditText) {
                view.setHintTextColor(p.secondary)
                view.background = ThemeManager.outlined(activity, 10f * activity.resources.displayMetrics.density, p.surface, p.border)
            }
            // Unprotected icons are tinted with the foreground colour, except the logo, the
            // background image and the generic content image, which keep their original colours.
            if (!isProtected && view is ImageView && view.id !in setOf(R.id.login_logo, R.id.login_bg, R.id.iv_generic_content_login)) view.setColorFilter(p.foreground)
        }
        // The login button is handed to RemoteFocus only when it is found.
        activity.findViewById<Button?>(R.id.btn_login)?.let(RemoteFocus::signIn)
        ThemeManager.applyScreen(activity)
        val density = activity.resources.displayMetrics.density
        listOf(R.id.modal_synopsis_login, R.id.modal_generic_login, R.id.modal_webview_events).forEach { id ->
            val scrim = activity.findViewById<FrameLayout?>(id) ?: return@forEach
            scrim.setBackgroundColor(Color.parseColor("#B8000000"))
            // The first child of each scrim must be a `CardView`, otherwise the cast throws.
            scrim.getChildAt(0).let { panel ->
                val card = panel as CardView
                card.radius = dp(density, 16).toFloat(); card.cardElevation = dp(density, 8).toFloat(); card.setCardBackgroundColor(ThemeManager.panelColor)
                // The card is capped at 600x440dp and kept 32dp narrower and 48dp shorter than the
                // screen. On a 360x640dp screen at density 3, the width is min(600, 328) × 3 =
                // 984px and the height is min(440, 592) × 3 = 1320px.
                card.layoutParams = FrameLayout.LayoutParams(
                    (600.coerceAtMost(activity.resources.configuration.screenWidthDp - 32) * density).toInt(),
                    (440.coerceAtMost(activity.resources.configuration.screenHeightDp - 48) * density).toInt(),
                    Gravity.CENTER
                )
                // Every button inside a modal gets unstyled text, 14sp size, a 48dp minimum height
                // and the focus colour as its tint.
                ThemeManager.descendants(card).filterIsInstance<Button>().forEach { action ->
                    action.isAllCaps = false; action.letterSpacing = 0f; action.textSize = 14f; action.minHeight = (48 * density).toInt()
                    action.backgroundTintList = android.content.res.ColorStateList.valueOf(ThemeManager.focusColor); action.setTextColor(Color.BLACK)
                }
                // Buttons are TextViews too, so they are filtered out to keep their black text on
                // the focus-colour tint.
                ThemeManager.descendants(card).filterIsInstance<TextView>().filter { it !is Button }.forEach {
                    // Non-button text inside the modal cards is forced to white against the panel
                    // colour, overriding the foreground colour set by the first loop.
                    it.setTextColor(Color.WHITE)
                }
            }
        }
    }
}
