package com.belbenix.lpvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat

/**
 * Rebuilds the movie and series category pages into a two-pane layout:
 * a category rail on the start side and a poster grid beside it.
 */
object CatalogAppearance {
    /** Category list row that draws its item count at the trailing edge. */
    class CategoryRow(context: Context) : AppCompatTextView(context) {
        /**
         * Screen helper for dp conversion and palette, created once per row and reused by both
         * setCount and onDraw.
         */
        private val ui = ScreenUi(context)
        /**
         * Formatted count, or null when the row shows no count; onDraw draws nothing extra while
         * it is null.
         */
        private var countLabel: String? = null

        /** Sets the count label, reserving trailing padding so the text does not overlap it. */
        fun setCount(count: Int?) {
            // The count is formatted with the default locale, so 1234 becomes "1,234" in an
            // English locale, and null clears the label.
            countLabel = count?.let { NumberFormat.getIntegerInstance().format(it) }
            // End padding is 8dp plus the label width plus 7dp, so the ellipsized title stops 7dp
            // before the count; with no count it is just 8dp.
            setPaddingRelative(
                ui.dp(8),
                0,
                ui.dp(8) + (countLabel?.let { paint.measureText(it).toInt() + ui.dp(7) } ?: 0),
                0
            )
            // The spoken description adds the count after the current text, for example "Action,
            // 1,234"; without a count it is cleared to null.
            contentDescription = countLabel?.let { "$text, $it" }
            invalidate()
        }

        /**
         * The count is painted straight onto the canvas rather than added as a child view, so it
         * must fit inside the end padding that setCount reserved.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val label = countLabel ?: return
            // The label takes the current text colour, so it follows the selected-state colour
            // list set in categoryRow.
            paint.color = currentTextColor
            // In RTL the end edge is on the left, so the label starts 8dp from the left; in LTR it
            // ends 8dp before the right edge, inside the reserved padding.
            val x = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                ui.dp(8).toFloat()
            } else {
                width - ui.dp(8) - paint.measureText(label)
            }
            // Using the text baseline keeps the count on the same line as the centred title.
            canvas.drawText(label, x, baseline.toFloat(), paint)
        }
    }

    /** Builds a category row; smaller on short or narrow screens. */
    fun categoryRow(context: Context): CategoryRow {
        val row = CategoryRow(context)
        val ui = ScreenUi(context)
        val config = context.resources.configuration
        // A row is compact when either the height is under 440dp or the width is under 500dp, so
        // an 800x400dp landscape phone gets 32dp rows with 12sp text.
        val compactRow = config.screenHeightDp < 440 || config.screenWidthDp < 500
        row.layoutParams = RecyclerView.LayoutParams(-1, ui.dp(if (compactRow) 32 else 43)).apply {
            bottomMargin = ui.dp(3)
        }
        row.minHeight = ui.dp(32)
        row.textSize = if (compactRow) 12f else 18f
        row.maxLines = 1
        row.ellipsize = TextUtils.TruncateAt.END
        row.gravity = Gravity.CENTER_VERTICAL
        row.isFocusable = true
        row.isClickable = true
        row.tag = "catalog_category"
        // Selected rows use the focus colour, others the palette foreground.
        row.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
                intArrayOf(ThemeManager.focusColor, ui.palette.foreground)
            )
        )
        // setCount is called after the text size is set, so a count added later is measured with
        // the final paint.
        row.background = LiveChannelUi.selector(context, false)
        row.setCount(null)
        return row
    }

    /** Category filter field; uses a shorter hint on narrow screens. */
    fun categorySearch(activity: Activity): EditText {
        val search = EditText(activity)
        val ui = ScreenUi(activity)
        search.tag = "category_search"
        search.isSingleLine = true
        // Narrow screens get the shorter hint, but the content description keeps the full search
        // wording for accessibility.
        val compactSearch = activity.resources.configuration.screenWidthDp < 500
        search.hint = activity.getString(
            if (compactSearch) R.string.elite_categories else R.string.elite_category_search
        )
        if (compactSearch) {
            search.contentDescription = activity.getString(R.string.elite_category_search)
        }
        search.setTextColor(ui.palette.foreground)
        search.setHintTextColor(ui.palette.foreground)
        search.gravity = Gravity.CENTER
        // The text shrinks to 11sp when either the width or the height is small; otherwise it is
        // 15sp.
        search.textSize = if (compactSearch || activity.resources.configuration.screenHeightDp < 440) {
            11f
        } else {
            15f
        }
        search.setPadding(ui.dp(5), 0, ui.dp(5), 0)
        search.background = ThemeManager.outlined(
            activity,
            ui.dp(8),
            ui.palette.surface,
            ui.palette.border
        )
        search.foreground = RemoteFocus.outline(activity)
        return search
    }

    /**
     * Compact mode is on when the preference has never been written.
     */
    fun compact(context: Context): Boolean =
        context.getSharedPreferences("appearance", Activity.MODE_PRIVATE)
            .getBoolean("compact_catalog", true)

    /**
     * This is the target poster width used to derive the column count, for example 76dp for
     * compact phones and 150dp for non-compact TV.
     */
    fun posterWidthDp(context: Context, television: Boolean): Int =
        if (compact(context)) if (television) 120 else 76
        else if (television) 150 else 100

    fun resize(
        activity: Activity,
        grid: RecyclerView,
        television: Boolean = ThemeManager.isTv(activity)
    ) {
        val density = activity.resources.displayMetrics.density
        // The usable grid width in dp; before the first layout the width is 0, which gives 0
        // columns before the clamp below.
        val dp = (grid.width - grid.paddingLeft - grid.paddingRight) / density
        val w = activity.resources.configuration.screenWidthDp
        // The fixed column count applies only on catalogue grids at 600dp or wider, and only on TV
        // or at 920dp or wider, so an 800dp non-TV tablet still uses the computed count.
        val spans = if (
            (activity is SeriesCategoryActivity || activity is MovieCategoryActivity ||
                grid.tag == "elite_catalog_grid") &&
            w >= 600 && (television || w >= 920)
        ) {
            // Wide catalogue pages use a fixed column count.
            if (compact(activity)) 5 else 4
        } else {
            (dp / posterWidthDp(activity, television)).toInt().coerceIn(2, 6)
        }
        val manager = grid.layoutManager as? GridLayoutManager
        // The first call installs a grid manager; later calls change the span only when it
        // differs, so repeated layout passes do not loop.
        if (manager == null) {
            grid.layoutManager = GridLayoutManager(activity, spans)
        } else if (manager.spanCount != spans) {
            manager.spanCount = spans
            // resize runs from a layout-change listener, so the new layout is requested on a later
            // message rather than during the current pass.
            grid.post { grid.requestLayout() }
        }
    }

    /** Poster card: clipped outline, type-coloured rating, LIVE logos fitted rather than cropped. */
    fun stylePoster(card: View, type: ContentType) {
        val ui = ScreenUi(card.context)
        val accent = when (type) {
            ContentType.VOD -> R.color.ino_movie
            ContentType.SERIES -> R.color.ino_series
            ContentType.LIVE -> R.color.ino_live
        }
        val accentColor = ContextCompat.getColor(card.context, accent)
        // Clipping to the outline rounds the poster only if the card's background supplies an
        // outline shape.
        card.clipToOutline = true
        card.setDefaultFocusHighlightEnabled(false)

        val rating = card.findViewById<TextView>(R.id.tv_catalog_rating)
        rating.setTextColor(accentColor)

        val poster = card.findViewById<ImageView>(R.id.iv_poster)
        poster.setBackgroundColor(ui.palette.surface)
        // Live channel logos are fitted whole; movie and series art fills the card and is cropped.
        poster.scaleType = if (type == ContentType.LIVE)
            ImageView.ScaleType.FIT_CENTER
        else
            ImageView.ScaleType.CENTER_CROP
    }

    /** Shows the rating with one decimal in the locale's format; hides the badge when missing or invalid. */
    fun bindRating(card: View, rating: String?) {
        val view = card.findViewById<TextView>(R.id.tv_catalog_rating)
        // Unparseable, negative, infinite or NaN ratings become null; for example "abc", "-1" and
        // "NaN" all hide the badge.
        val value = rating?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
        view.visibility = if (value != null) View.VISIBLE else View.GONE
        // With one fixed fraction digit, "8.47" shows as "8.5" and "7" as "7.0" in an English
        // locale; a hidden badge gets null text.
        view.text = value?.let {
            NumberFormat.getNumberInstance().apply {
                minimumFractionDigits = 1
                maximumFractionDigits = 1
            }.format(it)
        }
    }

    /** Replaces the activity's content with the header, category rail and poster grid. */
    fun apply(
        activity: Activity,
        television: Boolean = ThemeManager.isTv(activity),
        newestFirst: Boolean = true,
        reorder: ((Boolean) -> Unit)? = null
    ) {
        val ui = ScreenUi(activity)
        // A movie activity can still show series data when its intent carries screen=series.
        val series = activity is SeriesCategoryActivity ||
            activity.intent.getStringExtra("screen") == "series"
        val config = activity.resources.configuration
        val sidebarTablet = config.screenWidthDp >= 600
        val compactCatalog = config.screenHeightDp < 440 || config.screenWidthDp < 500
        // The first child of the content frame is the page root; its children are replaced, but
        // the root itself is kept.
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val category = activity.findViewById<RecyclerView>(
            if (series) R.id.rv_series_categories_list else R.id.rv_movie_categories
        )
        val results = activity.findViewById<RecyclerView>(
            if (series) R.id.rv_series_list else R.id.rv_movie_list
        )
        val path = activity.findViewById<TextView>(
            if (series) R.id.tv_series_category_path else R.id.tv_movie_category_path
        )
        val backId = if (series) R.id.btn_back_series else R.id.btn_back_movies
        val searchId = if (series) R.id.btn_series_search else R.id.btn_search

        // The grid, rail and path come from the existing layout and are reused below, so they go
        // through ui.detach before the root's children are removed.
        for (moving in listOf(results, category, path)) ui.detach(moving)
        root.removeAllViews()
        PanelWallpaper.addTo(root)

        val page = ui.column()
        root.addView(page, ViewGroup.LayoutParams(-1, -1))
        val header = LibraryHeader.build(
            activity,
            if (series) R.string.l10n_series else R.string.l10n_movies,
            searchId
        ) {
            activity.startActivity(
                Intent(activity, SearchActivity::class.java)
                    .putExtra(SearchActivity.EXTRA_FILTER, if (series) SearchActivity.FILTER_SERIES else SearchActivity.FILTER_MOVIES)
            )
        }
        // The header's first child takes the back-button id that the replaced layout used for this
        // content type.
        header.getChildAt(0).id = backId
        page.addView(
            header,
            LinearLayout.LayoutParams(-1, ui.dp(if (compactCatalog) 43 else 72))
        )
        page.addView(ui.divider().apply { setBackgroundColor(ui.palette.border) })

        val body = ui.row().apply { gravity = Gravity.TOP }
        val nav = ui.column().apply {
            setBackgroundColor(ThemeManager.barColor)
            // On tablets the start padding scales with the width, so an 800dp screen gives 41dp;
            // the end padding is 12dp there and 5dp on phones.
            setPadding(
                ui.dp(
                    if (sidebarTablet)
                        (activity.resources.configuration.screenWidthDp * 0.052f).toInt()
                    else 5
                ),
                ui.dp(if (compactCatalog) 5 else 12),
                ui.dp(if (sidebarTablet) 12 else 5),
                0
            )
        }
        nav.addView(
            categorySearch(activity),
            LinearLayout.LayoutParams(-1, ui.dp(if (compactCatalog) 32 else 41)).apply {
                bottomMargin = ui.dp(if (compactCatalog) 5 else 10)
            }
        )
        // A zero height with weight 1 makes the category list fill the rail below the search
        // field.
        nav.addView(category, LinearLayout.LayoutParams(-1, 0, 1f))
        body.addView(
            nav,
            LinearLayout.LayoutParams(
                ui.dp(
                    (activity.resources.configuration.screenWidthDp *
                        if (sidebarTablet) 0.285f else 0.31f).toInt()
                ),
                -1
            )
        )
        body.addView(View(activity).apply { setBackgroundColor(ui.palette.border) },
            LinearLayout.LayoutParams(ui.dp(1), -1))

        // This tag lets resize apply the wide fixed column count even when called for another
        // activity.
        results.tag = "elite_catalog_grid"
        // Two columns are a placeholder until the layout listener below calls resize with the real
        // width.
        results.layoutManager = GridLayoutManager(activity, 2)
        results.setPadding(
            ui.dp(if (sidebarTablet) 5 else 2),
            0,
            ui.dp(if (sidebarTablet) 5 else 2),
            ui.dp(4)
        )
        // With clipping off, posters scroll through the 4dp bottom padding instead of being cut
        // off at it.
        results.clipToPadding = false
        val stage = FrameLayout(activity).apply {
            addView(results, FrameLayout.LayoutParams(-1, -1))
        }
        val result = ui.column()

        // Toolbar above the grid: optional sort toggle and the category path.
        val title = ui.row().apply {
            setBackgroundColor(ThemeManager.barColor)
            setPadding(ui.dp(8), 0, ui.dp(8), 0)
        }
        if (reorder != null) {
            // The captured variable keeps the current order across clicks; each click flips it,
            // relabels the toggle, then passes the new order to reorder.
            var willNewestFirst = newestFirst
            val order = ui.text(
                activity.getString(
                    if (willNewestFirst) R.string.elite_order_added else R.string.elite_order_oldest
                ),
                if (compactCatalog) 11f else 14f).apply {
                gravity = Gravity.CENTER
                isFocusable = true
                setPadding(ui.dp(8), 0, ui.dp(8), 0)
                background = LiveChannelUi.selector(activity, false)
                setOnClickListener {
                    willNewestFirst = !willNewestFirst
                    text = activity.getString(
                        if (willNewestFirst) R.string.elite_order_added else R.string.elite_order_oldest
                    )
                    reorder(willNewestFirst)
                }
            }
            title.addView(order, LinearLayout.LayoutParams(-2, ui.dp(if (compactCatalog) 29 else 34)))
        }
        path.textSize = if (compactCatalog) 12f else 17f
        path.gravity = Gravity.END
        path.maxLines = 1
        path.ellipsize = TextUtils.TruncateAt.END
        path.setTextColor(ui.palette.foreground)
        path.setPadding(ui.dp(6), 0, 0, 0)
        // The path takes the remaining width after the optional toggle and is end-aligned and
        // ellipsized.
        title.addView(path, LinearLayout.LayoutParams(0, -2, 1f))
        result.addView(title, LinearLayout.LayoutParams(-1, ui.dp(if (compactCatalog) 37 else 50)))
        result.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))
        body.addView(result, LinearLayout.LayoutParams(0, -1, 1f))
        page.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))

        // resize runs after every layout change, so rotation or pane resizing recomputes the
        // column count from the new width.
        results.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            resize(activity, results, television)
        }
    }
}
