/*
 * Shows the movie catalog as a category sidebar next to a poster grid. onCreate reads the saved
 * Xtream credentials, works out the starting category and builds the sidebar with per-category
 * counts. It then loads that category, asking for the parental PIN first when the requested name
 * matches an adult keyword. Real categories are fetched through the repository; the favorites (-1)
 * and history (-2) markers are built locally by savedItems from DataHolder.allMovies.
 * selectedCategoryId, displayMovies, categoryCounts and newestFirst are shared by both adapters
 * and by showResults, and each change to them is followed by a row notify or a rebuild of the
 * grid.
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
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class MovieCategoryActivity : LocalizedActivity() {
    private lateinit var rvCategories: RecyclerView
    private lateinit var rvMovies: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyState: TextView
    private lateinit var tvPath: TextView
    /**
     * Taken from the application singleton when the activity is constructed, so LpVisionApp must
     * already be set up by then.
     */
    private val repository = LpVisionApp.getInstance().repository

    private var dns = ""; private var user = ""; private var pass = ""
    private var selectedCategoryId: String = "0"
    private var selectedCategoryName: String = tr(R.string.l10n_categories)

    private var displayMovies: List<VodStream> = emptyList()
    /**
     * Sort direction of the grid. It survives rotation through onSaveInstanceState, and the
     * CatalogAppearance callback can change it.
     */
    private var newestFirst = true
    /**
     * Per-category totals shown in the sidebar, keyed by category id. Entries are replaced with
     * the real result size after each load.
     */
    private var categoryCounts: Map<String, Int> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_category)
        newestFirst = savedInstanceState?.getBoolean("newest_first", true) ?: true
        // The callback stores the sort order it is given and redraws the grid, so a change in the
        // appearance controls takes effect at once.
        CatalogAppearance.apply(this, newestFirst = newestFirst) { latest ->
            newestFirst = latest
            showResults()
        }

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""; user = prefs.getString("USER", "") ?: ""; pass = prefs.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_movie_categories); rvMovies = findViewById(R.id.rv_movie_list); tvPath = findViewById(R.id.tv_movie_category_path)
        
        // ProgressBar dinâmica
        progressBar = ProgressBar(this)
        (rvMovies.parent as ViewGroup).addView(progressBar, FrameLayout.LayoutParams(48, 48, android.view.Gravity.CENTER))
        progressBar.visibility = View.GONE

        emptyState = TextView(this).apply {
            text = tr(R.string.l10n_no_movies)
            textSize = 14f
            setTextColor(ThemeManager.palette(context).secondary)
            gravity = android.view.Gravity.CENTER
            visibility = View.GONE
        }
        (rvMovies.parent as ViewGroup).addView(emptyState, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        ))

        findViewById<View>(R.id.btn_back_movies).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_MOVIES)) }

        // A saved bundle wins over the launching intent, and "0" (All) is the last fallback.
        selectedCategoryId = savedInstanceState?.getString("selected_category")
            ?: intent.getStringExtra("CATEGORY_ID")
            ?: "0"
        val requestedName = savedInstanceState?.getString("selected_category_name")
            ?: intent.getStringExtra("CATEGORY_NAME")
            ?: tr(R.string.l10n_categories)
        // The id is resolved against the loaded categories on a fresh start, and also on restore
        // unless favorites (-1) was selected, since favorites has no entry in the categories list.
        if (savedInstanceState == null || selectedCategoryId != "-1") {
            selectedCategoryId = MovieCategories.id(
                selectedCategoryId,
                DataHolder.vodCategories,
                requestedName
            )
        }
        // For All the stored name is the literal "All"; the visible label still comes from
        // l10n_all.
        selectedCategoryName = if (selectedCategoryId == "0") "All" else requestedName
        tvPath.text = tr(
            R.string.l10n_movie_path,
            if (selectedCategoryId == "0") tr(R.string.l10n_all) else CategoryNameUtils.displayCategoryLabel(selectedCategoryName)
        )

        val hiddenCategories = EliteLibrary.hidden(this, "movies")
        // Sidebar order is: the All entry, then a synthetic Favorites entry, then every other
        // category. Any -1 or -2 ids coming from the sidebar helper are dropped so Favorites
        // appears only once.
        val apiCategories = MovieCategories.sidebar(
            DataHolder.vodCategories.filterNot { it.categoryId in hiddenCategories }
        )
        val categories = apiCategories.filter { it.categoryId == "0" } +
            Category("-1", tr(R.string.l10n_favorites)) +
            apiCategories.filterNot { it.categoryId in setOf("0", "-1", "-2") }
        // Duplicate stream ids are removed before counting, so a movie listed twice counts once.
        val visibleMovies = DataHolder.allMovies
            .filterNot { it.categoryId in hiddenCategories }
            .distinctBy { it.streamId }
        val restrictedCategoryIds = categories.filter {
            CategoryNameUtils.isAdultCategoryName(it.categoryName)
        }.map { it.categoryId }.toHashSet()
        val realCategoryCounts = visibleMovies.mapNotNull { it.categoryId }
            .groupingBy { it }
            .eachCount()
        // The All total leaves out adult categories, which matches the filter
        // loadMoviesForCategory applies when catId is "0".
        val allCount = visibleMovies.count { it.categoryId !in restrictedCategoryIds }
        // The right-hand map wins on key clashes, so "0" and "-1" always hold the computed totals
        // rather than raw per-id counts.
        categoryCounts = realCategoryCounts + mapOf(
            "0" to allCount,
            "-1" to savedItems("-1").size
        )
        setupCategories(categories)

        (findViewById<ViewGroup>(android.R.id.content)).findViewWithTag<TextView>("category_search").addTextChangedListener(object : TextWatcher {
            // Each keystroke rebuilds the sidebar from the full list with a case-insensitive
            // substring match, so clearing the field brings every category back.
            override fun afterTextChanged(s: Editable?) { setupCategories(categories.filter { it.categoryName.contains(s.toString(), true) }) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // If the PIN is wrong or the prompt is cancelled for a restricted starting category, the
        // activity closes instead of showing an empty grid.
        if (CategoryNameUtils.categoryContainsAnyKeyword(requestedName, listOf("XXX", "Adults"))) {
            showPasswordDialog({ loadMoviesForCategory(selectedCategoryId) }, { finish() })
        } else {
            loadMoviesForCategory(selectedCategoryId)
        }
        // Posted so that resizing runs after the grid has been measured.
        rvMovies.post { CatalogAppearance.resize(this, rvMovies) }
    }

    override fun onResume() {
        super.onResume()
        // Guards against onResume running when onCreate never reached the view setup.
        if (::rvMovies.isInitialized) {
            rvMovies.post { CatalogAppearance.resize(this, rvMovies) }
            val favoriteMovies = savedItems("-1")
            val favoritesCount = favoriteMovies.size
            // Favorites are recomputed on every resume. Only the Favorites row is refreshed, with
            // the "count" payload, and only when its total differs.
            if (categoryCounts["-1"] != favoritesCount) {
                categoryCounts = categoryCounts + ("-1" to favoritesCount)
                (rvCategories.adapter as? MovieCategorySidebarAdapter)
                    ?.indexOf("-1")
                    ?.takeIf { it >= 0 }
                    ?.let { rvCategories.adapter?.notifyItemChanged(it, "count") }
            }
            if (selectedCategoryId == "-1") {
                // The grid is rebuilt only when the favorites list actually changed, which keeps
                // the scroll position when nothing changed.
                if (displayMovies != favoriteMovies) {
                    displayMovies = favoriteMovies
                    emptyState.visibility = if (displayMovies.isEmpty()) View.VISIBLE else View.GONE
                    showResults()
                }
            }
        }
    }

    /**
     * Creates a new adapter on every call, whether from onCreate or the filter field. It then
     * scrolls to the selected row if that row survives the current filter.
     */
    private fun setupCategories(list: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.itemAnimator = null
        rvCategories.adapter = MovieCategorySidebarAdapter(list) { cat ->
            if (CategoryNameUtils.categoryContainsAnyKeyword(cat.categoryName, listOf("XXX", "Adults")))
                // With no cancel handler, a wrong PIN closes the activity through
                // showPasswordDialog, while Cancel only dismisses the dialog.
                showPasswordDialog({ selectCategory(cat) })
            else
                selectCategory(cat)
        }
        val position = list.indexOfFirst { it.categoryId == selectedCategoryId }
        if (position >= 0) rvCategories.scrollToPosition(position)
    }

    private fun selectCategory(cat: Category) {
        // A second tap on the category that is still loading is ignored; a tap on an already
        // loaded category reloads it.
        if (selectedCategoryId == cat.categoryId && progressBar.visibility == View.VISIBLE) return
        val previousId = selectedCategoryId
        selectedCategoryId = cat.categoryId
        selectedCategoryName = cat.categoryName
        (rvCategories.adapter as MovieCategorySidebarAdapter).selectionChanged(previousId)
        tvPath.text = tr(
            R.string.l10n_movie_path,
            if (cat.categoryId == "0") tr(R.string.l10n_all) else CategoryNameUtils.displayCategoryLabel(cat.categoryName)
        )
        loadMoviesForCategory(selectedCategoryId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("newest_first", newestFirst)
        outState.putString("selected_category", selectedCategoryId)
        outState.putString("selected_category_name", selectedCategoryName)
        super.onSaveInstanceState(outState)
    }

    /**
     * Favorites and history are filled at once from local data. Every other id starts the spinner
     * and waits for the repository callback.
     */
    private fun loadMoviesForCategory(catId: String) {
        if (catId == "-1" || catId == "-2") {
            displayMovies = savedItems(catId)
            progressBar.visibility = View.GONE
            emptyState.visibility = if (displayMovies.isEmpty()) View.VISIBLE else View.GONE
            showResults()
            return
        }
        progressBar.visibility = View.VISIBLE; emptyState.visibility = View.GONE
        repository.loadVodStreams(dns, user, pass, catId) { list ->
            runOnUiThread {
                // Drops results that arrive after the user picked another category or the screen
                // closed, so an older and slower request cannot overwrite the grid.
                if (catId != selectedCategoryId || isFinishing || isDestroyed) return@runOnUiThread
                progressBar.visibility = View.GONE
                val restrictedIds = DataHolder.vodCategories
                    .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
                    .mapTo(HashSet()) { it.categoryId.trim() }
                displayMovies = list
                    .filterNot { it.categoryId in EliteLibrary.hidden(this, "movies") }
                    .filter { catId != "0" || it.categoryId?.trim() !in restrictedIds }
                    .distinctBy { it.streamId }
                // The sidebar count for the loaded category is replaced by the filtered size, so
                // it matches what the grid shows.
                categoryCounts = categoryCounts + (catId to displayMovies.size)
                (rvCategories.adapter as MovieCategorySidebarAdapter?)
                    ?.indexOf(catId)
                    ?.takeIf { it >= 0 }
                    ?.let { rvCategories.adapter?.notifyItemChanged(it, "count") }
                showResults()
                emptyState.visibility = if (displayMovies.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * marker "-1" selects favorites and any other value selects history. The saved references keep
     * their stored order; VOD entries whose stream is hidden, restricted or missing from allMovies
     * are dropped through mapNotNull.
     */
    private fun savedItems(marker: String): List<VodStream> {
        val hiddenCategories = EliteLibrary.hidden(this, "movies")
        val restrictedIds = DataHolder.vodCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .mapTo(HashSet()) { it.categoryId }
        val streams = DataHolder.allMovies
            .filter { it.categoryId !in hiddenCategories && it.categoryId !in restrictedIds }
            .associateBy { it.streamId }
        val references = if (marker == "-1") {
            HistoryManager.getFavorites(this)
        } else {
            HistoryManager.getHistory(this)
        }
        return references.filter { it.type == ContentType.VOD }.mapNotNull { streams[it.id] }
    }

    private fun showResults() {
        // Values of added that are missing or not numeric sort as Long.MIN_VALUE, which puts them
        // last when newest first. For example, added values "200", null and "100" give 200, 100,
        // null, and in reversed order null, 100, 200.
        val sorted = displayMovies.sortedByDescending { it.added?.toLongOrNull() ?: Long.MIN_VALUE }
        val displayed = if (newestFirst) sorted else sorted.asReversed()
        rvMovies.adapter = MovieListAdapter(displayed)
        // Replaces the path text set earlier with the label plus the number of displayed movies.
        tvPath.text = getString(
            R.string.elite_category_total,
            if (selectedCategoryId == "0") tr(R.string.l10n_all)
            else CategoryNameUtils.displayCategoryLabel(selectedCategoryName),
            displayed.size
        )
    }

    inner class MovieCategorySidebarAdapter(private val list: List<Category>, private val onClick: (Category) -> Unit) : RecyclerView.Adapter<MovieCategorySidebarAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { internal val tv: CatalogAppearance.CategoryRow = v as CatalogAppearance.CategoryRow }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            return VH(CatalogAppearance.categoryRow(parent.context))
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val cat = list[position]
            holder.tv.text = if (cat.categoryId == "0") tr(R.string.l10n_all)
                else CategoryNameUtils.displayCategoryLabel(cat.categoryName)
            // No count is shown while catalog data is still loading; after loading, a category
            // with no entry shows 0.
            holder.tv.setCount(categoryCounts[cat.categoryId] ?: if (DataHolder.isDataLoaded()) 0 else null)
            holder.tv.isSelected = cat.categoryId == selectedCategoryId
            holder.itemView.setOnClickListener { onClick(cat) }
        }
        fun indexOf(id: String): Int = list.indexOfFirst { it.categoryId == id }

        /**
         * Notifies with the "selection" payload only the rows for the old and the new id, instead
         * of redrawing the whole list.
         */
        fun selectionChanged(previous: String) {
            list.forEachIndexed { position, category ->
                if (category.categoryId == previous || category.categoryId == selectedCategoryId)
                    notifyItemChanged(position, "selection")
            }
        }

        override fun getItemCount(): Int = list.size
    }

    inner class MovieListAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<MovieListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_movie, parent, false)
            CatalogAppearance.stylePoster(view, ContentType.VOD)
            return VH(view)
        }
        override fun onBindViewHolder(holder: VH, position: Int) { 
            val item = list[position]; holder.tv.text = item.name
            CatalogAppearance.bindRating(holder.itemView, item.rating)
            holder.tv.setTextColor(ThemeManager.palette(holder.itemView.context).foreground)
            // The film drawable is used both while the poster loads and when the icon URL fails or
            // is null.
            Glide.with(holder.itemView.context).load(item.streamIcon).placeholder(R.drawable.lp_film).error(R.drawable.lp_film).into(holder.iv)
            holder.itemView.setOnClickListener { 
                val i = Intent(this@MovieCategoryActivity, MovieDetailsActivity::class.java)
                // The details screen gets the stream fields it needs as extras, so it can open
                // without looking the movie up again.
                i.putExtra("STREAM_ID", item.streamId); i.putExtra("MOVIE_NAME", item.name); i.putExtra("STREAM_ICON", item.streamIcon); i.putExtra("CONTAINER", item.containerExtension); i.putExtra("CATEGORY_ID", item.categoryId)
                i.putExtra("MOVIE_RATING", item.rating)
                startActivity(i)
            }
        }
        override fun getItemCount(): Int = list.size
    }

    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val builder = VisionDialogs.builder(this)
        builder.setTitle(tr(R.string.l10n_restricted_content)); builder.setMessage(tr(R.string.l10n_enter_parental_pin))
        val input = EditText(this); input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD; input.hint = tr(R.string.l10n_parental_pin)
        // Horizontal padding of 24dp, converted to pixels with the screen density.
        builder.setView(input, (24 * resources.displayMetrics.density).toInt(), 0, (24 * resources.displayMetrics.density).toInt(), 0)
        builder.setPositiveButton(tr(R.string.l10n_ok)) { _, _ ->
            val masterPass = getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE).getString("ADULT_PASS", "0000")
            if (input.text.toString() == masterPass) onSuccess() else {
                Toast.makeText(this, tr(R.string.l10n_incorrect_pin), Toast.LENGTH_SHORT).show()
                if (onCancel != null) onCancel() else finish()
            }
        }
        builder.setNegativeButton(tr(R.string.l10n_cancel)) { _, _ -> onCancel?.invoke() }
        // Dismissing the dialog with back or an outside tap behaves like the Cancel button.
        builder.setOnCancelListener { onCancel?.invoke() }
        builder.show()
    }
}
