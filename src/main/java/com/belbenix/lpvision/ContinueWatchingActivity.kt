/*
 * Builds a scrolling list of rows from PlaybackProgressStore.continuing, one per title with saved
 * progress, and shows the empty text over it when there are none. onStart rebuilds the list each
 * time the screen returns, and removing an entry rebuilds it again with focus kept at the same
 * index. Each row asks the store for the title's progress key and position to choose its caption.
 * The companion resume opens the details screen for movies and series, or the live screen for
 * channels, and HomeActivity calls it for its continue cards too.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.isVisible
import com.bumptech.glide.Glide

/** Lists the titles with saved progress; a row resumes its title and Remove drops it. */
class ContinueWatchingActivity : LocalizedActivity() {
    /**
     * Built on first use, inside onCreate, and supplies the views, dp sizes and palette for the
     * whole screen.
     */
    private val ui by lazy { ScreenUi(this) }
    /**
     * Holds one row per continuing title; refresh clears it and fills it again from the store.
     */
    private lateinit var list: LinearLayout
    /**
     * Shares the frame with the scroll view and is visible only while the store returns no items.
     */
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = ui.column().apply { setBackgroundColor(ui.palette.background) }
        root.addView(EliteLibrary.header(this, tr(R.string.l10n_continue_watching)))
        root.addView(ui.divider())
        list = ui.column().apply { setPadding(ui.dp(12), ui.dp(9), ui.dp(12), ui.dp(12)) }
        empty = ui.text(tr(R.string.l10n_cw_empty), 16f).apply { gravity = Gravity.CENTER }
        val content = FrameLayout(this)
        content.addView(ScrollView(this).apply { addView(list) }, FrameLayout.LayoutParams(-1, -1))
        // Both children fill the frame, and the empty text is added last so it draws over the
        // scroll view.
        content.addView(empty, FrameLayout.LayoutParams(-1, -1))
        // Zero height with weight 1 gives the content all the height left below the header and
        // divider.
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(PanelWallpaper.behind(root))
        ThemeManager.applyScreen(this)
    }

    override fun onStart() {
        super.onStart()
        // Progress moves while a resumed title plays, so the list is read again on every return.
        refresh()
    }

    /**
     * focus is the row index to focus afterwards. For example, removing the last of five rows
     * passes index 4, the list then has four rows, and focus is clamped to index 3. With no rows
     * left the index is -1, getChildAt gives no view, and nothing is focused.
     */
    private fun refresh(focus: Int = 0) {
        list.removeAllViews()
        val items = PlaybackProgressStore.continuing(this)
        items.forEach { item ->
            list.addView(row(item), LinearLayout.LayoutParams(-1, ui.dp(86)).apply { bottomMargin = ui.dp(8) })
        }
        empty.isVisible = items.isEmpty()
        // Keeps remote focus near the removed row instead of losing it.
        list.getChildAt(focus.coerceAtMost(list.childCount - 1))?.requestFocus()
    }

    /**
     * The whole row is one focusable target that resumes the title, with a separately focusable
     * Remove button at its end.
     */
    private fun row(item: HistoryItem): View = ui.row().apply {
        val key = PlaybackProgressStore.progressKey(this@ContinueWatchingActivity, item)
        // A title without a progress key counts as position 0, so it gets the next-episode
        // caption.
        val position = key?.let { PlaybackProgressStore.getMs(this@ContinueWatchingActivity, it) } ?: 0L
        // Same caption rule as the home cards: a position shows from 10 s on, otherwise the next
        // episode is what waits.
        val caption = if (position >= PlaybackProgressStore.MIN_RESUME_MS) {
            getString(R.string.l10n_cw_resume_at, PlaybackProgressStore.formatResumeLabel(position))
        } else tr(R.string.l10n_next_episode)
        // The tag joins the type and id, for example continue_VOD_42 for movie 42.
        tag = "continue_${item.type}_${item.id}"
        contentDescription = item.name
        isFocusable = true
        background = ThemeManager.outlined(this@ContinueWatchingActivity, ui.dp(10), ui.palette.surface)
        setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        setOnClickListener { resume(this@ContinueWatchingActivity, item) }
        val poster = ImageView(this@ContinueWatchingActivity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The row's contentDescription already carries the name, so the poster is skipped by
            // accessibility services.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // The same backdrop drawable shows while loading and when the icon is null or fails to
        // load.
        Glide.with(poster).load(item.icon).placeholder(R.drawable.slim_backdrop).error(R.drawable.slim_backdrop).centerCrop().into(poster)
        // The poster is 112 dp wide and as tall as the row.
        addView(poster, LinearLayout.LayoutParams(ui.dp(112), -1))
        // Zero width with weight 1 lets the text column take the space between the poster and
        // Remove.
        addView(ui.column().apply {
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            addView(ui.text(item.name, 16f, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            addView(ui.text(caption, 13f, color = ui.palette.secondary))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(ui.text(tr(R.string.l10n_cw_remove), 13f).apply {
            gravity = Gravity.CENTER
            isFocusable = true
            setPadding(ui.dp(14), 0, ui.dp(14), 0)
            background = ThemeManager.outlined(this@ContinueWatchingActivity, ui.dp(8), ThemeManager.barColor)
            setOnClickListener { remove ->
                val index = list.indexOfChild(remove.parent as View)
                PlaybackProgressStore.removeContinuing(this@ContinueWatchingActivity, item)
                refresh(index)
            }
        }, LinearLayout.LayoutParams(-2, ui.dp(40)))
    }

    companion object {
        /**
         * Opens an item's own screen set to play on, with the extras HistoryActivity sends for
         * its type plus the resume ones the details screens read.
         */
        fun resume(activity: Activity, item: HistoryItem) {
            // The when covers every ContentType, so a new constant needs its own branch here
            // before this compiles.
            val intent = when (item.type) {
                ContentType.VOD -> Intent(activity, MovieDetailsActivity::class.java)
                    .putExtra("STREAM_ID", item.id)
                    .putExtra("MOVIE_NAME", item.name)
                    .putExtra("STREAM_ICON", item.icon)
                    // Items saved without a container open as "mp4", as in HistoryActivity.
                    .putExtra("CONTAINER", item.container ?: "mp4")
                    .putExtra("CATEGORY_ID", item.categoryId)
                    .putExtra("CONTINUE_PLAYBACK", true)
                ContentType.SERIES -> Intent(activity, SeriesDetailsActivity::class.java)
                    .putExtra("SERIES_ID", item.id)
                    .putExtra("SERIES_NAME", item.name)
                    .putExtra("SERIES_COVER", item.icon)
                    .putExtra("CATEGORY_ID", item.categoryId)
                    .putExtra("CONTINUE_EPISODE_ID", PlaybackProgressStore.continueEpisode(activity, item.id))
                    .putExtra("CONTINUE_PLAYBACK", true)
                // Channels have no progress, but history items can be any type.
                ContentType.LIVE -> Intent(activity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("PLAY_CHANNEL_ID", item.id)
            }
            activity.startActivity(intent)
        }
    }
}
