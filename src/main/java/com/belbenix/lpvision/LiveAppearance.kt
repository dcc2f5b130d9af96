/*
 * Rebuilds the live TV screen in place from views the activity already holds, picking one of two
 * layouts from the current width. apply() clears the top bar, inserts a library header, and
 * re-anchors the content below it. It then strips tv_layout and re-parents the channel list,
 * categories, player card and guide texts into a new row made of a list pane and a stage. The
 * stage holds the preview, the guide panel and three action buttons. The width and height in dp
 * that were last built are stored, so repeated calls with an unchanged size do nothing, and the
 * focused view is restored afterwards.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

/** Lays out the live TV screen as a channel list beside a preview, guide panel and action buttons. */
class LiveAppearance(
    private val activity: Activity,
    private val television: Boolean = ThemeManager.isTv(activity)
) {
    /**
     * Screen width and height in dp that were last built; null until the first apply(), so the
     * first call always builds.
     */
    private var appliedAppearance: Pair<Int, Int>? = null

    fun apply() {
        val configuration = activity.resources.configuration
        val appearance = configuration.screenWidthDp to configuration.screenHeightDp
        // Only a change in either dimension triggers a rebuild; a second call at the same size
        // returns before any view is touched.
        if (appearance == appliedAppearance) return
        // Captured before views are moved, so focus can be handed back once the new tree is in
        // place.
        var remoteFocus = activity.currentFocus
        val ui = ScreenUi(activity)
        val root = activity.findViewById<ConstraintLayout>(R.id.main_root)
        activity.findViewById<View>(R.id.category_container).visibility = View.GONE
        // Heights under 440 dp count as compact, which shrinks the top bar from 72 to 44 dp and
        // tightens text and buttons below.
        val compact = configuration.screenHeightDp < 440
        val topBar = activity.findViewById<ConstraintLayout>(R.id.top_bar)
        topBar.setPadding(0, 0, 0, 0)
        topBar.layoutParams = topBar.layoutParams.apply { height = ui.dp(if (compact) 44 else 72) }
        ThemeManager.applyScreen(activity)
        // Removing the previous header by its tag keeps repeated builds from stacking headers.
        topBar.findViewWithTag<View>("live_library_header")?.let(topBar::removeView)
        // Hides every child still in the top bar; the new header is added afterwards, so it stays
        // visible.
        for (index in 0 until topBar.childCount) topBar.getChildAt(index).visibility = View.GONE
        val header = ui.column().apply {
            tag = "live_library_header"
        }
        // The header's search action clicks the original iv_search view, so the existing search
        // handler still runs while its view is hidden.
        header.addView(LibraryHeader.build(activity, R.string.l10n_live_tv, View.generateViewId()) {
            activity.findViewById<View>(R.id.iv_search).performClick()
        }.apply {
            // The overflow button is added only when the host is MainActivity.
            if (activity is MainActivity) addView(ui.icon(R.drawable.elite_more, tr(R.string.l10n_more)).apply {
                isFocusable = true
                background = ThemeManager.selector(activity); foreground = RemoteFocus.outline(activity)
                setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
                setOnClickListener { anchor ->
                    val menu = PopupMenu(activity, anchor)
                    // Each menu item uses the id of an original top-bar view, so a selection can
                    // be dispatched straight to that view.
                    listOf(
                        R.id.iv_reload to R.string.l10n_refresh_content,
                        R.id.iv_history to R.string.l10n_history,
                        R.id.btn_messages to R.string.elite_messages,
                        R.id.iv_profile to R.string.l10n_account
                    ).forEach { (id, title) -> menu.menu.add(0, id, 0, tr(title)) }
                    // The hidden view's click handler runs, and its performClick result becomes
                    // the listener's handled flag.
                    menu.setOnMenuItemClickListener { item -> activity.findViewById<View>(item.itemId).performClick() }
                    menu.show()
                }
            }, LinearLayout.LayoutParams(ui.dp(33), ui.dp(35)))
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        header.addView(ui.divider())
        topBar.addView(header, ConstraintLayout.LayoutParams(-1, -1))
        // content_container's top is cleared and re-anchored to the bottom of the resized top bar.
        ConstraintSet().apply { clone(root); clear(R.id.content_container, ConstraintSet.TOP)
            connect(R.id.content_container, ConstraintSet.TOP, R.id.top_bar, ConstraintSet.BOTTOM)
            applyTo(root) }

        val layout = activity.findViewById<ConstraintLayout>(R.id.tv_layout)
        val channels = activity.findViewById<RecyclerView>(R.id.rv_channels)
        val categories = activity.findViewById<RecyclerView>(R.id.rv_categories)
        val categoryButton = activity.findViewById<LinearLayout>(R.id.btn_select_category)
        val categoryTitle = activity.findViewById<TextView>(R.id.tv_selected_category)
        val player = activity.findViewById<CardView>(R.id.player_container).apply {
            // The card takes focus as a single target, and its children cannot take focus, so
            // D-pad navigation stops on the preview as a whole.
            isFocusable = true; isFocusableInTouchMode = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS; foreground = RemoteFocus.outline(activity)
            // D-pad left moves focus from the preview to its next-focus-left view.
            setOnKeyListener { _, code, event -> code == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_DOWN &&
                (activity.findViewById<View>(nextFocusLeftId)?.requestFocus() == true) }
        }
        val epgBar = activity.findViewById<ViewGroup>(R.id.epg_bar)
        val channelName = epgBar.findViewById<TextView>(R.id.tv_channel_name)
        val currentProgram = activity.findViewById<TextView>(R.id.tv_current_program)
        val programTime = activity.findViewById<TextView>(R.id.tv_program_time)
        // Android rejects adding a view that still has a parent, so each reused view goes through
        // ui.detach before being placed in the new tree.
        for (control in listOf(channels, categories, categoryButton, categoryTitle, player, channelName, currentProgram, programTime)) ui.detach(control)
        layout.removeAllViews(); layout.setPadding(0, 0, 0, 0)
        (layout.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = 0
        // Reassigning the same params makes the zeroed top margin take effect through a new layout
        // pass.
        layout.layoutParams = layout.layoutParams
        val body = ui.row().apply {
            tag = "vision_live"
            gravity = Gravity.TOP
        }
        val fixedDimensions = hasCategoryPane(activity, television)
        val channelPane = ui.column().apply {
            id = R.id.layout_channels_container; setBackgroundColor(ui.palette.background)
            // On the wide layout the left inset scales with width; at 1000 dp wide, 1000 × 0.052
            // gives 52 dp.
            setPadding(ui.dp(if (fixedDimensions) (configuration.screenWidthDp * .052f).toInt() else 5),
                ui.dp(if (compact) 5 else 10), ui.dp(if (fixedDimensions) 12 else 7), 0)
        }
        for (list in listOf(categories, channels)) list.setBackgroundColor(Color.TRANSPARENT)
        channels.setPadding(ui.dp(if (fixedDimensions) 9 else 2), ui.dp(if (fixedDimensions) 7 else 0),
            ui.dp(if (fixedDimensions) 9 else 2), ui.dp(4))
        categoryButton.removeAllViews(); categoryButton.setPadding(ui.dp(12), 0, ui.dp(8), 0)
        categoryButton.background = ThemeManager.selector(activity)
        categoryTitle.textSize = 12f; categoryTitle.maxLines = 1; categoryTitle.ellipsize = TextUtils.TruncateAt.END
        categoryButton.addView(categoryTitle, LinearLayout.LayoutParams(0, -2, 1f))
        categoryButton.addView(ui.icon(R.drawable.lp_grid_2x2, tr(R.string.l10n_channel_categories)))
        channelPane.addView(categoryButton, LinearLayout.LayoutParams(-1, ui.dp(32)))
        // Narrow screens reach the categories through this button instead of a dedicated pane.
        categoryButton.visibility = if (fixedDimensions) View.GONE else View.VISIBLE
        if (!fixedDimensions) channelPane.addView(ui.divider())

        if (fixedDimensions) {
            // Wide screens show the categories as their own pane, with a search box above them.
            categoryButton.visibility = View.GONE
            val search = CatalogAppearance.categorySearch(activity)
            // Index 0 puts the search box above the hidden category button.
            channelPane.addView(search, 0, LinearLayout.LayoutParams(-1, ui.dp(34)).apply { setMargins(0, ui.dp(5), 0, ui.dp(6)) })
            categories.visibility = View.VISIBLE
            channelPane.addView(categories, LinearLayout.LayoutParams(-1, 0, 1f))
            body.addView(channelPane, LinearLayout.LayoutParams(0, -1, 1f))
            body.addView(View(activity).apply { setBackgroundColor(ui.palette.border) }, LinearLayout.LayoutParams(ui.dp(1), -1))
            body.addView(channels, LinearLayout.LayoutParams(0, -1, 1f))
            body.addView(View(activity).apply { setBackgroundColor(ui.palette.border) }, LinearLayout.LayoutParams(ui.dp(1), -1))
        } else {
            // Both lists fill the same frame, and categories start hidden, so only one is visible
            // at a time in this pane.
            val overlay = FrameLayout(activity)
            overlay.addView(channels, FrameLayout.LayoutParams(-1, -1))
            overlay.addView(categories, FrameLayout.LayoutParams(-1, -1))
            categories.visibility = View.GONE; channels.visibility = View.VISIBLE
            channelPane.addView(overlay, LinearLayout.LayoutParams(-1, 0, 1f))
            body.addView(channelPane, LinearLayout.LayoutParams(0, -1, .85f))
        }

        val stage = ui.column().apply { setBackgroundResource(R.drawable.ino_screen_background) }
        player.radius = ui.dp(10).toFloat(); player.setCardBackgroundColor(Color.BLACK)
        // Requires the card's first child to be a FrameLayout; any other type makes this cast
        // throw.
        val playerSurface = player.getChildAt(0) as FrameLayout
        // Only the expand icon inside the player surface gets the maximize image and a fullscreen
        // description.
        ThemeManager.descendants(playerSurface).filterIsInstance<ImageView>().filter {
            it.id == R.id.iv_live_expand
        }.forEach {
            it.setImageResource(R.drawable.lp_maximize)
            it.contentDescription = tr(R.string.l10n_fullscreen)
        }
        ThemeManager.descendants(playerSurface).filterIsInstance<ProgressBar>().forEach {
            it.indeterminateTintList = ColorStateList.valueOf(ui.palette.accent)
        }
        // Wide screens give the preview a fixed height; otherwise it fills the column.
        stage.setPadding(ui.dp(if (fixedDimensions) 9 else 4), ui.dp(if (fixedDimensions) 9 else 5),
            ui.dp(if (fixedDimensions) 9 else 4), ui.dp(5))
        if (fixedDimensions) {
            // The preview height is the smaller of 18.4% of the width and 42% of the height; at
            // 1000×600 dp that is min(184, 252) = 184 dp.
            val previewHeight = minOf((configuration.screenWidthDp * .184f).toInt(), (configuration.screenHeightDp * .42f).toInt())
            stage.addView(player, LinearLayout.LayoutParams(-1, ui.dp(previewHeight)))
        } else stage.addView(player, LinearLayout.LayoutParams(-1, 0, 1f))
        val epg = ui.column().apply {
            id = R.id.epg_bar; background = ThemeManager.shape(ui.palette.surface, ui.dp(10), ui.palette.border)
            setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(8))
        }
        // The channel name grows from 15 to 21 sp when the screen is not compact, and it is held
        // to one ellipsized line.
        epg.addView(ui.row().apply { channelName.textSize = if (compact) 15f else 21f
            channelName.maxLines = 1; channelName.ellipsize = TextUtils.TruncateAt.END
            addView(channelName, LinearLayout.LayoutParams(0, -2, 1f)) })
        epg.addView(ui.column().apply { setPadding(0, ui.dp(5), 0, 0)
            programTime.textSize = 11f; currentProgram.textSize = 12f
            currentProgram.setTextColor(ui.palette.secondary); channelName.setTextColor(ui.palette.foreground)
            programTime.setTextColor(ui.palette.secondary); categoryTitle.setTextColor(ui.palette.foreground)
            addView(programTime, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(3) })
            // Compact screens allow one line of programme text, others two.
            currentProgram.maxLines = if (compact) 1 else 2; currentProgram.ellipsize = TextUtils.TruncateAt.END
            addView(currentProgram, LinearLayout.LayoutParams(-1, -2)) })
        stage.addView(epg, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(7); bottomMargin = ui.dp(7) })
        val actions = ui.row()
        // Adds one equal-width button to the actions row; favorites and catch-up get their own
        // tags, and every other label is tagged live_fullscreen.
        fun action(label: Int, icon: Int, click: (View) -> Unit) {
            actions.addView(ui.text(tr(label), if (compact) 11f else 13f, false, Color.WHITE).apply {
                tag = when (label) {
                    R.string.l10n_favorites -> "live_favorite"
                    R.string.l10n_catch_up -> "live_catch_up"
                    else -> "live_fullscreen"
                }
                gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; isFocusable = true
                // Only the fullscreen button uses the accent fill; the others use the surface
                // colour.
                val emphasized = label == R.string.l10n_fullscreen
                background = ThemeManager.outlined(activity, ui.dp(10).toFloat(),
                    if (emphasized) ui.palette.accent else ui.palette.surface)
                foreground = RemoteFocus.outline(activity)
                // mutate() keeps the white tint off other users of the same drawable, and explicit
                // bounds are needed because setCompoundDrawablesRelative does not size the
                // drawable itself.
                val image = context.getDrawable(icon)?.mutate()?.apply { setTint(Color.WHITE); setBounds(0,0,ui.dp(13),ui.dp(13)) }
                setPadding(ui.dp(5), 0, ui.dp(5), 0)
                // Icons are shown only on the wide layout; narrow buttons are text only.
                if (fixedDimensions) setCompoundDrawablesRelative(image, null, null, null)
                setOnClickListener(click)
            }, LinearLayout.LayoutParams(0, ui.dp(if (compact) 32 else 38), 1f).apply { marginEnd = ui.dp(3) })
        }
        // The clicked TextView is passed along, so the favourite state can be shown on the button
        // itself.
        action(R.string.l10n_favorites, R.drawable.lp_heart) { (activity as? MainActivity)?.togglePreviewFavorite(it as TextView) }
        action(R.string.l10n_catch_up, R.drawable.elite_catch) { EliteLibrary.catchUp(activity) }
        // Fullscreen reuses the player card's own click handling.
        action(R.string.l10n_fullscreen, R.drawable.lp_maximize) { player.performClick() }
        stage.addView(actions, LinearLayout.LayoutParams(-1, -2))
        // Weights set the stage's share: wide gives 1.26 of 3.26 (about 39%), narrow gives 1 of
        // 1.85 (about 54%).
        body.addView(stage, LinearLayout.LayoutParams(0, -1, if (fixedDimensions) 1.26f else 1f))
        layout.addView(body, ConstraintLayout.LayoutParams(-1, -1))
        // The size is recorded only after the whole tree is built.
        appliedAppearance = appearance
        // The earlier focus owner is refocused only if it is still attached after the rebuild.
        remoteFocus = remoteFocus?.takeIf { it.isAttachedToWindow }
        remoteFocus?.requestFocus()
    }

    /**
     * At 700 dp wide, a TV gets the category pane and any other device does not.
     */
    companion object {
        /** Whether the screen is wide enough to show the categories as a separate pane. */
        fun hasCategoryPane(activity: Activity, television: Boolean = ThemeManager.isTv(activity)): Boolean =
            activity.resources.configuration.screenWidthDp >= if (television) 600 else 850
    }
}
