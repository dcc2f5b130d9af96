/*
 * Shows saved content items in a poster grid and opens the matching detail or playback screen when
 * one is clicked. When the launching intent carries SHOW_FAVORITES, onCreate builds a
 * search-filtered favorites screen in code and returns before the layout-based screen is set up,
 * so the lateinit views stay unassigned on that path. Otherwise the layout's side buttons switch
 * one RecyclerView between the history and favorites lists read from HistoryManager.
 * isShowingHistory records which list is active, so the clear button acts only on history. Both
 * paths hand their lists to HistoryAdapter, which binds names and Glide-loaded icons and routes
 * clicks by content type.
 */
package com.belbenix.lpvision

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

class HistoryActivity : LocalizedActivity() {
    private lateinit var rvContent: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var tvTotal: TextView
    private lateinit var btnHistory: TextView
    private lateinit var btnFavorites: TextView
    /**
     * True while the history list is on screen; the clear button checks it, so clearing happens
     * only from the history view.
     */
    private var isShowingHistory = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Favorites mode returns early and none of the lateinit fields below are assigned, so
        // showHistory, the no-argument showFavorites and updateSideBar must not run on this path.
        if (intent.getBooleanExtra("SHOW_FAVORITES", false)) {
            showFavoriteLibrary()
            return
        }
        setContentView(R.layout.activity_history)

        rvContent = findViewById(R.id.rv_history_content)
        tvTitle = findViewById(R.id.tv_page_title)
        tvTotal = findViewById(R.id.tv_total_count)
        btnHistory = findViewById(R.id.btn_side_history)
        btnFavorites = findViewById(R.id.btn_side_favorites)
        // Five columns per row on the layout-based screen; the code-built favorites grid uses
        // three.
        rvContent.layoutManager = GridLayoutManager(this, 5)

        btnHistory.setOnClickListener { showHistory() }
        btnFavorites.setOnClickListener { showFavorites() }
        
        findViewById<View>(R.id.btn_clear).setOnClickListener {
            if (isShowingHistory) {
                HistoryManager.clearHistory(this)
                // Reloading from HistoryManager after clearing refreshes both the total count and
                // the grid.
                showHistory()
            }
        }

        showHistory()
        // Initial focus goes to the history button, matching the list that showHistory just
        // displayed.
        btnHistory.requestFocus()
    }

    private fun showFavoriteLibrary() {
        val ui = ScreenUi(this)
        val root = ui.column().apply { setBackgroundColor(ui.palette.background) }
        val header = EliteLibrary.header(this, tr(R.string.l10n_favorites))
        val search = CatalogAppearance.categorySearch(this).apply {
            hint = tr(R.string.l10n_search)
            background = ThemeManager.outlined(
                this@HistoryActivity,
                ui.dp(15),
                ui.palette.background
            )
        }
        // The search field is 260dp wide on TV devices and 138dp otherwise, and 32dp tall.
        header.addView(
            search,
            LinearLayout.LayoutParams(
                ui.dp(if (ThemeManager.isTv(this)) 260 else 138),
                ui.dp(32)
            )
        )
        root.addView(header)
        root.addView(ui.divider())
        val content = android.widget.FrameLayout(this)
        val grid = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@HistoryActivity, 3)
            setPadding(ui.dp(12), ui.dp(9), ui.dp(12), 0)
            // CatalogAppearance.resize runs again, with the grid itself, whenever the grid's
            // layout bounds change.
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                CatalogAppearance.resize(this@HistoryActivity, this)
            }
        }
        val empty = ui.text(getString(R.string.elite_no_results), 16f).apply {
            gravity = android.view.Gravity.CENTER
        }
        // The grid and the empty label fill the same frame, and showFavorites makes only one of
        // them visible.
        content.addView(grid, android.widget.FrameLayout.LayoutParams(-1, -1))
        content.addView(empty, android.widget.FrameLayout.LayoutParams(-1, -1))
        // Zero height with weight 1 lets the content frame take all the space left below the
        // header and divider.
        root.addView(
            content,
            LinearLayout.LayoutParams(-1, 0, 1f)
        )

        // Favorites are read once here, and each search filters this snapshot rather than
        // reloading from HistoryManager.
        val favorites = HistoryManager.getFavorites(this)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) = Unit

            override fun onTextChanged(
                text: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) = Unit

            // Every edit filters again using the whole current text, not just the changed part.
            override fun afterTextChanged(text: Editable?) {
                showFavorites(
                    favorites,
                    grid,
                    this@HistoryActivity,
                    empty,
                    text.toString()
                )
            }
        })
        // An empty query matches every name, so all favorites show at first; with no favorites at
        // all, the no-results label shows instead.
        showFavorites(favorites, grid, this, empty, "")
        setContentView(PanelWallpaper.behind(root))
        ThemeManager.applyScreen(this)
    }

    // Filters favorites by name (case-insensitive) and toggles the empty-state label.
    private fun showFavorites(
        favorites: List<HistoryItem>,
        grid: RecyclerView,
        activity: HistoryActivity,
        empty: TextView,
        queryText: String,
    ) {
        // For example, the query "star" keeps "Star Wars" and "Lone STAR" but drops "Moon"; an
        // empty query keeps every item.
        val results = favorites.filter {
            it.name.contains(queryText, true)
        }
        // Each call builds a new adapter instead of changing the old one's list.
        grid.adapter = HistoryAdapter(results)
        empty.isVisible = results.isEmpty()
        grid.isVisible = results.isNotEmpty()
    }

    private fun showHistory() {
        isShowingHistory = true
        updateSideBar(btnHistory, btnFavorites)
        tvTitle.text = tr(R.string.l10n_history)
        val history = HistoryManager.getHistory(this)
        // The count comes from the list just read, so three entries put 3 into the total-count
        // string.
        tvTotal.text = tr(R.string.l10n_total_count, history.size)
        rvContent.adapter = HistoryAdapter(history)
    }

    private fun showFavorites() {
        isShowingHistory = false
        updateSideBar(btnFavorites, btnHistory)
        tvTitle.text = tr(R.string.l10n_my_favorites)
        val favorites = HistoryManager.getFavorites(this)
        tvTotal.text = tr(R.string.l10n_total_count, favorites.size)
        rvContent.adapter = HistoryAdapter(favorites)
    }

    /**
     * Marks one button selected and clears the other, so exactly one of the pair is selected after
     * each call.
     */
    private fun updateSideBar(active: TextView, inactive: TextView) {
        active.isSelected = true
        inactive.isSelected = false
    }

    /**
     * Declared inner so click handlers can start activities from HistoryActivity; each instance
     * keeps the list it was given.
     */
    inner class HistoryAdapter(private val list: List<HistoryItem>) : RecyclerView.Adapter<HistoryAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_poster_grid, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            // tv_name is looked up as nullable, so the name is set only when the item layout has
            // that view.
            holder.tv?.text = item.name
            // Glide shows the system gallery icon while the poster loads.
            Glide.with(holder.itemView.context).load(item.icon).placeholder(android.R.drawable.ic_menu_gallery).into(holder.iv)

            holder.itemView.setOnClickListener {
                // Each content type opens a different screen with its own set of extra key names.
                when (item.type) {
                    ContentType.VOD -> {
                        val intent = android.content.Intent(this@HistoryActivity, MovieDetailsActivity::class.java)
                        intent.putExtra("STREAM_ID", item.id)
                        intent.putExtra("MOVIE_NAME", item.name)
                        intent.putExtra("STREAM_ICON", item.icon)
                        // A missing container is sent as "mp4".
                        intent.putExtra("CONTAINER", item.container ?: "mp4")
                        intent.putExtra("CATEGORY_ID", item.categoryId)
                        startActivity(intent)
                    }
                    ContentType.SERIES -> {
                        val intent = android.content.Intent(this@HistoryActivity, SeriesDetailsActivity::class.java)
                        intent.putExtra("SERIES_ID", item.id)
                        intent.putExtra("SERIES_NAME", item.name)
                        intent.putExtra("SERIES_COVER", item.icon)
                        intent.putExtra("CATEGORY_ID", item.categoryId)
                        startActivity(intent)
                    }
                    ContentType.LIVE -> {
                        val intent = android.content.Intent(this@HistoryActivity, MainActivity::class.java)
                        // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the
                        // task, closes the activities above it and delivers the channel id through
                        // onNewIntent rather than creating a new instance.
                        intent.flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                        intent.putExtra("PLAY_CHANNEL_ID", item.id)
                        startActivity(intent)
                    }
                }
            }
        }
        override fun getItemCount() = list.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.poster_image)
            val tv: TextView? = v.findViewById(R.id.tv_name)
        }
    }
}
