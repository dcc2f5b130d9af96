/*
 * Builds a searchable catalogue of live channels, movies and series from DataHolder, leaves out
 * adult entries, and shows the matches in a grid with one header per content type. onCreate binds
 * the views, fills allItems once through prepareSearchData, then every text change, editor action,
 * refresh tap and the callback given to the on-screen keyboard runs performSearch. performSearch
 * recomputes filteredResults, the result count, a flat row list and a fresh adapter with its span
 * lookup. Tapping a result starts the player or a details screen, passing the item's id and
 * details as extras.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter

class SearchActivity : LocalizedActivity() {

    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var keyboardGrid: GridLayout

    /**
     * Filled only by prepareSearchData, which clears it first, so a second call would not
     * duplicate entries.
     */
    private val allItems = mutableListOf<SearchItem>()
    /**
     * With an empty query this is the allItems list itself, not a copy.
     */
    private var filteredResults: List<SearchItem> = emptyList()

    data class SearchItem(
        val id: Int,
        val name: String,
        val icon: String?,
        val type: ContentType,
        val container: String? = null,
        val categoryId: String? = null
    )

    /**
     * A null item marks a header row for type; the adapter maps it to view type 1.
     */
    private data class SearchRow(
        val type: ContentType,
        val item: SearchItem? = null
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SearchScreen(this).build())
        ThemeManager.applyScreen(this)

        etSearch = findViewById(R.id.et_search)
        rvResults = findViewById(R.id.rv_search_results)
        tvTotal = findViewById(R.id.tv_total_results)
        keyboardGrid = findViewById(R.id.keyboard_grid)

        // Data must be loaded before the first performSearch at the end of onCreate, or the
        // initial full list would be empty.
        prepareSearchData()
        setupKeyboard()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performSearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<View>(R.id.btn_refresh).setOnClickListener {
            // Clearing the text also fires the TextWatcher, which already searches with the empty
            // query; the explicit call gives the same full list.
            etSearch.text.clear()
            performSearch("")
        }

        etSearch.setOnEditorActionListener { _, _, _ ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
            performSearch(etSearch.text.toString())
            // Returning true consumes every editor action, whatever its action id.
            true
        }

        performSearch("")
    }

    /**
     * Matches case-insensitively on substrings, so "Adults Night" is caught by "Adults"; otherwise
     * the item is excluded when its category id is in the given adult set.
     */
    private fun isAdultContent(name: String, categoryId: String?, adultCategories: Set<String?>): Boolean {
        val adultKeywords = listOf("Adulto", "Adults", "XXX", "Onlyfans", "Erotico")
        if (adultKeywords.any { name.contains(it, ignoreCase = true) }) return true
        return categoryId in adultCategories
    }

    private fun prepareSearchData() {
        allItems.clear()
        
        // One set per content type, because each type's items are checked against the categories
        // of their own list.
        val liveAdultCats = DataHolder.liveCategories.filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }.map { it.categoryId }.toSet()
        val movieAdultCats = DataHolder.vodCategories.filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }.map { it.categoryId }.toSet()
        val seriesAdultCats = DataHolder.seriesCategories.filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }.map { it.categoryId }.toSet()

        val searchFilter = intent.getStringExtra(EXTRA_FILTER)

        // A null or unknown filter loads all three types; FILTER_MOVIES loads only movies and
        // FILTER_SERIES only series.
        if (searchFilter != FILTER_MOVIES && searchFilter != FILTER_SERIES) {
            val streams = DataHolder.liveStreams
            streams.forEach {
                // A missing name becomes a localized placeholder, which is then keyword-checked
                // and searched like any other name.
                val name = it.name ?: tr(R.string.l10n_unknown_channel)
                if (!isAdultContent(name, it.categoryId, liveAdultCats)) {
                    allItems.add(SearchItem(it.streamId, name, it.streamIcon, ContentType.LIVE, categoryId = it.categoryId))
                }
            }
        }
        
        if (searchFilter != FILTER_SERIES) {
            val movies = DataHolder.allMovies
            movies.forEach {
                val name = it.name ?: tr(R.string.l10n_unknown_movie)
                if (!isAdultContent(name, it.categoryId, movieAdultCats)) {
                    allItems.add(SearchItem(it.streamId, name, it.streamIcon, ContentType.VOD, it.containerExtension, it.categoryId))
                }
            }
        }
        
        if (searchFilter != FILTER_MOVIES) {
            val series = DataHolder.allSeries
            series.forEach {
                val name = it.name ?: tr(R.string.l10n_unknown_series)
                if (!isAdultContent(name, it.categoryId, seriesAdultCats)) {
                    // Series carry seriesId and cover art as id and icon, and no container.
                    allItems.add(SearchItem(it.seriesId, name, it.cover, ContentType.SERIES, categoryId = it.categoryId))
                }
            }
        }
    }

    private fun setupKeyboard() {
        SearchScreen(this).keyboard(keyboardGrid, etSearch) { performSearch(etSearch.text.toString()) }
    }

    private fun performSearch(query: String) {
        // Matching is a case-insensitive substring test, so "mat" finds "The Matrix".
        filteredResults = if (query.isEmpty()) {
            allItems
        } else {
            allItems.filter { it.name.contains(query, ignoreCase = true) }
        }

        // Counts matched items only; header rows are added afterwards and not included.
        tvTotal.text = trQuantity(R.plurals.l10n_results_count, filteredResults.size)

        // Construir lista plana con cabeceras, en el orden de ContentType
        val grouped = filteredResults.groupBy { it.type }
        // ContentType.entries fixes the section order, and a type with no matches gets no header.
        // With 2 live and 3 series matches the rows are LIVE header, 2 items, SERIES header, 3
        // items: 7 rows.
        val rows = ContentType.entries.flatMap { type ->
            grouped[type]?.let { items ->
                listOf(SearchRow(type)) + items.map { SearchRow(type, it) }
            } ?: emptyList()
        }

        // A new adapter is built per search, so the span lookup below is replaced too, since it
        // reads this adapter.
        val adapter = SearchAdapter(rows)
        rvResults.adapter = adapter

        // Span-size: cabeceras ocupan toda la fila
        val lm = rvResults.layoutManager as GridLayoutManager
        // Headers take all spanCount columns so they sit on their own line; each item takes one
        // column.
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) =
                if (adapter.getItemViewType(position) == 1) lm.spanCount else 1
        }
    }

    private inner class SearchAdapter(
        private val list: List<SearchRow>
    ) : RecyclerView.Adapter<SearchAdapter.VH>() {

        /**
         * Type 1 is a header and 0 an item; onCreateViewHolder and the span lookup rely on these
         * same values.
         */
        override fun getItemViewType(position: Int): Int =
            if (list[position].item == null) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            if (viewType == 0) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_movie, parent, false)
                return VH(v)
            }
            // Headers are built in code as a full-width TextView on the bar colour instead of
            // being inflated.
            val ui = ScreenUi(parent.context)
            val tv = ui.text("", 14f, true).apply {
                setPadding(ui.dp(8), ui.dp(7), ui.dp(8), ui.dp(7))
                setBackgroundColor(ThemeManager.barColor)
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
            }
            return VH(tv)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = list[position]
            val item = row.item

            if (item == null) {
                (holder.itemView as TextView).text = when (row.type) {
                    ContentType.LIVE -> tr(R.string.l10n_live_tv)
                    ContentType.VOD -> tr(R.string.l10n_movies)
                    ContentType.SERIES -> tr(R.string.l10n_series)
                }
                return
            }

            CatalogAppearance.stylePoster(holder.itemView, item.type)
            holder.tv?.text = item.name
            holder.tv?.setTextColor(ThemeManager.palette(holder.itemView.context).foreground)
            val ctx = holder.itemView.context
            // Channel logos get 16dp of inset, e.g. 32px at density 2.0, and are drawn with
            // FitCenter; posters have no padding and use CenterCrop.
            val padding = if (item.type == ContentType.LIVE) (16 * resources.displayMetrics.density).toInt() else 0
            holder.iv?.setPadding(padding, padding, padding, padding)

            holder.iv?.let { iv ->
                val placeholder = ctx.getDrawable(
                    if (item.type == ContentType.LIVE) R.drawable.lp_tv else R.drawable.lp_film
                )?.mutate()
                placeholder?.setTint(ThemeManager.palette(ctx).foreground)

                Glide.with(ctx)
                    .load(item.icon)
                    .placeholder(placeholder)
                    .error(placeholder)
                    .optionalTransform(
                        if (item.type == ContentType.LIVE) FitCenter() else CenterCrop()
                    )
                    .into(iv)
            }

            holder.itemView.setOnClickListener {
                when (item.type) {
                    ContentType.LIVE -> ctx.startActivity(
                        Intent(ctx, MainActivity::class.java).apply {
                            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward,
                            // closing screens above it, and hands it the channel id.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("PLAY_CHANNEL_ID", item.id)
                        }
                    )
                    ContentType.VOD -> ctx.startActivity(
                        Intent(ctx, MovieDetailsActivity::class.java).apply {
                            putExtra("STREAM_ID", item.id)
                            putExtra("MOVIE_NAME", item.name)
                            putExtra("STREAM_ICON", item.icon)
                            // Movies with no container extension are passed on as "mp4".
                            putExtra("CONTAINER", item.container ?: "mp4")
                            putExtra("CATEGORY_ID", item.categoryId)
                        }
                    )
                    ContentType.SERIES -> ctx.startActivity(
                        Intent(ctx, SeriesDetailsActivity::class.java).apply {
                            putExtra("SERIES_ID", item.id)
                            putExtra("SERIES_NAME", item.name)
                            putExtra("SERIES_COVER", item.icon)
                            putExtra("CATEGORY_ID", item.categoryId)
                        }
                    )
                }
            }
        }

        override fun getItemCount() = list.size

        // Header rows are plain TextViews, so both views may be missing
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * findViewById returns null here for header views, hence the nullable fields and the
             * ?. calls in onBindViewHolder.
             */
            val iv: ImageView? = v.findViewById(R.id.iv_poster)
            val tv: TextView? = v.findViewById(R.id.tv_name)
        }
    }

    companion object {
        /**
         * Callers put EXTRA_FILTER with FILTER_MOVIES or FILTER_SERIES to narrow the search; any
         * other value searches everything.
         */
        const val EXTRA_FILTER = "search_filter"
        const val FILTER_MOVIES = "movies"
        const val FILTER_SERIES = "series"
    }
}
