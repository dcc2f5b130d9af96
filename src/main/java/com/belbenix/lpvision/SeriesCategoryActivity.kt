/*
 * Shows a two-pane series catalog: a sidebar of categories with item counts and a poster list for
 * the selected category. Categories come from DataHolder with hidden ones removed, and three
 * synthetic ids are added: "0" for all, "-1" for favorites and "-2" for recently viewed. Selecting
 * a category routes through selectCategory to loadSeriesForCategory. That method either builds the
 * list from HistoryManager or asks the repository, then calls showResults to sort and display it.
 * selectedCategoryId, displaySeries, categoryCounts and newestFirst are shared by the activity and
 * both inner adapters, and they survive recreation through onSaveInstanceState.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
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

class SeriesCategoryActivity : LocalizedActivity() {

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvSeries: RecyclerView
    private lateinit var tvPath: TextView
    private lateinit var progressBar: ProgressBar

    private var selectedCategoryId = "0"
    private var selectedCategoryName = tr(R.string.l10n_categories)
    private var displaySeries: List<SeriesStream> = emptyList()
    private var categoryCounts: Map<String, Int> = emptyMap()
    private var newestFirst = true

    private val repository = LpVisionApp.getInstance().repository
    private var dns = ""; private var user = ""; private var pass = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_category)
        // Restores the sort order before the appearance callback is installed. The callback
        // receives a new order flag and redraws the current results with it.
        newestFirst = savedInstanceState?.getBoolean("newest_first", true) ?: true
        CatalogAppearance.apply(this, newestFirst = newestFirst) {
            newestFirst = it
            showResults()
        }

        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        dns = prefs.getString("DNS", "") ?: ""; user = prefs.getString("USER", "") ?: ""; pass = prefs.getString("PASS", "") ?: ""

        rvCategories = findViewById(R.id.rv_series_categories_list); rvSeries = findViewById(R.id.rv_series_list); tvPath = findViewById(R.id.tv_series_category_path)

        // The spinner is 48 by 48 pixels, centred, and layered into the list's parent view. It
        // stays hidden until a repository load starts.
        progressBar = ProgressBar(this).apply {
            layoutParams = FrameLayout.LayoutParams(48, 48, Gravity.CENTER)
            visibility = View.GONE
        }
        (rvSeries.parent as ViewGroup).addView(progressBar)

        findViewById<View>(R.id.btn_back_series).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_series_search).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java).putExtra(SearchActivity.EXTRA_FILTER, SearchActivity.FILTER_SERIES)) }

        // Precedence is saved state first, then the launching intent, then "0", so a rotation
        // keeps the category the user last picked.
        selectedCategoryId = savedInstanceState?.getString("selected_category") ?: intent.getStringExtra("CATEGORY_ID") ?: "0"
        val name = savedInstanceState?.getString("selected_category_name") ?: intent.getStringExtra("CATEGORY_NAME") ?: tr(R.string.l10n_categories)
        selectedCategoryName = name
        tvPath.text = tr(R.string.l10n_series_path, CategoryNameUtils.displayCategoryLabel(name))

        val hiddenSeries = EliteLibrary.hidden(this, "series")
        var list = DataHolder.seriesCategories.filter { it.categoryId !in hiddenSeries }
        // Guarantees an "All" row even when the source categories lack id "0".
        if (list.none { it.categoryId == "0" }) list = listOf(Category("0", tr(R.string.l10n_all))) + list

        // Fixes the sidebar order as All, recently viewed, favorites, then the rest. Ids 0, -1 and
        // -2 are stripped from the rest so a source entry with those ids cannot appear twice.
        val allEntry = list.filter { it.categoryId == "0" }
        val elite = listOf(Category("-2", getString(R.string.elite_recently_viewed)), Category("-1", tr(R.string.l10n_favorites)))
        val normal = list.filter { it.categoryId !in setOf("0", "-1", "-2") }

        val mergedList = allEntry + elite + normal

        // distinctBy keeps only the first entry for each seriesId, so duplicates do not inflate
        // counts.
        val catalog = DataHolder.allSeries
            .filter { it.categoryId !in hiddenSeries }
            .distinctBy { it.seriesId }
        val restrictedCategoryIds = DataHolder.seriesCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .map { it.categoryId }
            .toHashSet()
        // Per-category counts; the "All" entry leaves out adult categories
        categoryCounts = catalog
            .mapNotNull { it.categoryId }
            .groupingBy { it }
            .eachCount() + mapOf(
                "0" to catalog.count { it.categoryId !in restrictedCategoryIds },
                "-1" to getSavedSeries("-1").size,
                "-2" to getSavedSeries("-2").size
            )
        setupCategories(mergedList)

        // The search field is located by its view tag, not by id. Each keystroke rebuilds the
        // sidebar from the full merged list with a case-insensitive name match.
        val searchBox = findViewById<ViewGroup>(android.R.id.content).findViewWithTag<TextView>("category_search")
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                setupCategories(mergedList.filter { it.categoryName.contains(s.toString(), true) })
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // An adult-looking starting category needs the PIN before anything loads. Cancelling the
        // dialog closes the activity.
        if (CategoryNameUtils.categoryContainsAnyKeyword(name, listOf("XXX", "Adults"))) {
            showPasswordDialog({ loadSeriesForCategory(selectedCategoryId) }, { finish() })
        } else loadSeriesForCategory(selectedCategoryId)
        // Posted so the resize runs after the list has been laid out.
        rvSeries.post { CatalogAppearance.resize(this, rvSeries) }
    }

    /**
     * Favorites and history are re-read on every resume. Only rows whose count differs are
     * refreshed, and the visible list is replaced only when the selected category is one of these
     * two and its contents differ.
     */
    override fun onResume() {
        super.onResume()
        // Guards against running before onCreate has assigned the views.
        if (::rvSeries.isInitialized) {
            rvSeries.post { CatalogAppearance.resize(this, rvSeries) }
            val adapter = rvCategories.adapter as? SeriesCategorySidebarAdapter
            listOf("-2", "-1").forEach { id ->
                val current = getSavedSeries(id)
                if (categoryCounts[id] != current.size) {
                    categoryCounts = categoryCounts + (id to current.size)
                    adapter?.indexOf(id)?.takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it, "count") }
                }
                if (selectedCategoryId == id && displaySeries != current) {
                    displaySeries = current
                    showResults()
                }
            }
        }
    }

    /**
     * Builds a fresh adapter on each call, which covers both the first setup and every search
     * refresh. Clicks on adult-named rows are gated by the PIN dialog, which has no cancel action
     * here.
     */
    private fun setupCategories(list: List<Category>) {
        rvCategories.layoutManager = LinearLayoutManager(this)
        rvCategories.itemAnimator = null
        rvCategories.adapter = SeriesCategorySidebarAdapter(list) { item ->
            if (CategoryNameUtils.categoryContainsAnyKeyword(item.categoryName, listOf("XXX", "Adults"))) showPasswordDialog({ selectCategory(item) })
            else selectCategory(item)
        }
        // The selection is kept by id, not by position, so it survives filtering. The list scrolls
        // to the selected row only when the filtered list still contains it.
        val selectedIndex = list.indexOfFirst { it.categoryId == selectedCategoryId }
        if (selectedIndex >= 0) rvCategories.scrollToPosition(selectedIndex)
    }

    /**
     * selectedCategoryId must be updated before selectionChanged is called, because the adapter
     * redraws both the old row and the row matching the new id.
     */
    private fun selectCategory(item: Category) { val previous = selectedCategoryId; selectedCategoryId = item.categoryId; selectedCategoryName = item.categoryName; (rvCategories.adapter as SeriesCategorySidebarAdapter).selectionChanged(previous); tvPath.text = tr(R.string.l10n_series_path, CategoryNameUtils.displayCategoryLabel(item.categoryName)); loadSeriesForCategory(selectedCategoryId) }

    /**
     * Stores the sort flag and the selected category id and name so onCreate can restore them.
     */
    override fun onSaveInstanceState(outState: Bundle) { outState.putBoolean("newest_first", newestFirst); outState.putString("selected_category", selectedCategoryId); outState.putString("selected_category_name", selectedCategoryName); super.onSaveInstanceState(outState) }

    /**
     * Favorites and recently viewed are built locally and synchronously. Every other id goes to
     * the repository asynchronously.
     */
    private fun loadSeriesForCategory(categoryId: String) {
        if (categoryId == "-1" || categoryId == "-2") {
            displaySeries = getSavedSeries(categoryId); progressBar.visibility = View.GONE; showResults(); return
        }
        progressBar.visibility = View.VISIBLE
        repository.loadSeries(dns, user, pass, categoryId) { series ->
            runOnUiThread {
                // Drops a result that arrives after the user has switched category or the screen
                // is closing. Without this check, a slow earlier load could overwrite the current
                // list.
                if (categoryId != selectedCategoryId || isFinishing || isDestroyed) return@runOnUiThread
                progressBar.visibility = View.GONE
                val restrictedCategoryIds = DataHolder.seriesCategories
                    .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
                    .map { it.categoryId.trim() }
                    .toHashSet()
                var filtered = series.filter { it.categoryId !in EliteLibrary.hidden(this, "series") }
                // Only the "All" view strips adult categories. Ids are trimmed on both sides so
                // stray whitespace cannot let an entry through.
                if (categoryId == "0") filtered = filtered.filter { it.categoryId?.trim() !in restrictedCategoryIds }
                displaySeries = filtered.distinctBy { it.seriesId }
                // The loaded size replaces the precomputed count, and only that sidebar row is
                // redrawn through the "count" payload.
                categoryCounts = categoryCounts + (categoryId to displaySeries.size)
                (rvCategories.adapter as? SeriesCategorySidebarAdapter)?.indexOf(categoryId)?.takeIf { it >= 0 }?.let { index -> (rvCategories.adapter as SeriesCategorySidebarAdapter).notifyItemChanged(index, "count") }
                showResults()
            }
        }
    }

    /**
     * Returns favorites ("-1") or history (any other type) in HistoryManager's order, restricted
     * to series. Entries whose series is missing from the catalog, hidden or adult are dropped.
     * associateBy keeps the last catalog entry for a repeated seriesId.
     */
    private fun getSavedSeries(type: String): List<SeriesStream> {
        val hiddenSeries = EliteLibrary.hidden(this, "series")
        val restrictedCategoryIds = DataHolder.seriesCategories
            .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
            .map { it.categoryId }
            .toHashSet()
        val all = DataHolder.allSeries.filter { it.categoryId !in hiddenSeries && it.categoryId !in restrictedCategoryIds }.associateBy { it.seriesId }
        return ((if (type == "-1") HistoryManager.getFavorites(this) else HistoryManager.getHistory(this)).filter { it.type == ContentType.SERIES }).mapNotNull { all[it.id] }
    }

    /**
     * Sorts by the added value read as a number, newest first. Missing or non-numeric values map
     * to Long.MIN_VALUE and sink to the end. For example, added values "300", "100" and null give
     * 300, 100, null. The reversed view gives null, 100, 300.
     */
    private fun showResults() {
        val sorted = displaySeries.sortedByDescending { it.added?.toLongOrNull() ?: Long.MIN_VALUE }
        rvSeries.adapter = SeriesListAdapter(if (newestFirst) sorted else sorted.asReversed())
        val name = if (selectedCategoryId == "0") tr(R.string.l10n_all) else CategoryNameUtils.displayCategoryLabel(selectedCategoryName)
        // Replaces the path text with the category label and its item count. "All" uses the
        // localized label instead of the stored name.
        tvPath.text = getString(R.string.elite_category_total, name, displaySeries.size)
    }

    /**
     * Shows a numeric password field padded by 24dp on each side.
     */
    private fun showPasswordDialog(onSuccess: () -> Unit, onCancel: (() -> Unit)? = null) {
        val builder = VisionDialogs.builder(this)
        builder.setTitle(tr(R.string.l10n_restricted_content))
        val pinInput = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = tr(R.string.l10n_parental_pin) }
        val inset = (24 * resources.displayMetrics.density).toInt()
        builder.setView(pinInput, inset, 0, inset, 0)
        // A PIN matching the ADULT_PASS preference runs onSuccess; otherwise a toast appears.
        // onCancel?.invoke() yields Unit when a callback exists, so finish() runs only when no
        // cancel callback was given.
        builder.setPositiveButton(tr(R.string.l10n_ok)) { _, _ -> if (pinInput.text.toString() == getSharedPreferences("APP_PREFS", MODE_PRIVATE).getString("ADULT_PASS", "0000")) onSuccess() else { Toast.makeText(this, tr(R.string.l10n_incorrect_pin), Toast.LENGTH_SHORT).show(); onCancel?.invoke() ?: finish() } }
        builder.setNegativeButton(tr(R.string.l10n_cancel)) { _, _ -> onCancel?.invoke() }
        builder.setOnCancelListener { onCancel?.invoke() }
        builder.show()
    }

    /**
     * Reads categoryCounts and selectedCategoryId from the activity on every bind. The activity
     * therefore changes the shared fields and then notifies rows with the "count" or "selection"
     * payloads.
     */
    inner class SeriesCategorySidebarAdapter(
        private val list: List<Category>,
        private val onClick: (Category) -> Unit
    ) : RecyclerView.Adapter<SeriesCategorySidebarAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv = v as CatalogAppearance.CategoryRow }
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(CatalogAppearance.categoryRow(p.context))
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = list[pos]
            h.tv.text = if (item.categoryId == "0") tr(R.string.l10n_all) else CategoryNameUtils.displayCategoryLabel(item.categoryName)
            // A missing count shows as 0 once DataHolder reports its data loaded. Before that it
            // is passed as null.
            h.tv.setCount(categoryCounts[item.categoryId] ?: if (DataHolder.isDataLoaded()) 0 else null)
            h.tv.isSelected = item.categoryId == selectedCategoryId
            h.itemView.setOnClickListener { onClick(item) }
        }

        /**
         * Returns -1 when the id is absent, for example when it has been filtered out by search,
         * which is why callers check for a value of at least 0.
         */
        fun indexOf(id: String) = list.indexOfFirst { it.categoryId == id }

        /**
         * Redraws at most the old and new selected rows rather than the whole list.
         */
        fun selectionChanged(previous: String) {
            list.forEachIndexed { index, item -> if (item.categoryId == previous || item.categoryId == selectedCategoryId) notifyItemChanged(index, "selection") }
        }

        override fun getItemCount() = list.size
    }

    /**
     * Takes an already sorted list. Both the poster and any load failure fall back to the
     * clapperboard drawable.
     */
    inner class SeriesListAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SeriesListAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_catalog_movie, p, false).also { CatalogAppearance.stylePoster(it, ContentType.SERIES) })
        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = list[pos]
            h.tv.text = item.name
            CatalogAppearance.bindRating(h.itemView, item.rating); h.tv.setTextColor(ThemeManager.palette(h.itemView.context).foreground)
            Glide.with(h.itemView.context).load(item.cover).placeholder(R.drawable.lp_clapperboard).error(R.drawable.lp_clapperboard).into(h.iv)
            val activity = this@SeriesCategoryActivity
            // Passes the id, name, cover and category of the series to the details screen.
            h.itemView.setOnClickListener { activity.startActivity(Intent(activity, SeriesDetailsActivity::class.java).apply { putExtra("SERIES_ID", item.seriesId); putExtra("SERIES_NAME", item.name); putExtra("SERIES_COVER", item.cover); putExtra("CATEGORY_ID", item.categoryId) }) }
        }
        override fun getItemCount() = list.size
    }
}
