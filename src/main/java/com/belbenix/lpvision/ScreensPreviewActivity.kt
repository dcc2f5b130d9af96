/*
 * Shows the live, movie or series screen chosen by the "screen" extra, filled with built-in sample
 * data, and stores the most recent tap or selection in lastAction. Orientation is locked from the
 * "portrait" extra before any layout is set. The live path fills channel and category lists. When
 * a loopback "fixture" URL is supplied, it also creates a StreamPlayback and an InlineFullscreen
 * on player_view, which onDestroy later dismisses and releases. The catalog path picks the movie
 * or series layout and binds 45 poster cards that cycle through records from a bundled JSON asset,
 * plus a category column with fixed counts.
 */
package com.belbenix.lpvision

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

/** Preview of the live, movie and series screens, filled with fixture data. */
class ScreensPreviewActivity : AppCompatActivity() {
    /**
     * Set only when live() accepts a fixture URL; otherwise it stays null, so zapTo's start and
     * onDestroy's release do nothing.
     */
    private var playback: StreamPlayback? = null
    private var fullscreen: InlineFullscreen? = null
    /**
     * Each handler overwrites this with a tag such as "categories", "channel:3", "sort:<value>" or
     * "movie:7"; earlier values are not kept.
     */
    var lastAction = ""  // last user input on the preview screen
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or false "portrait" extra gives landscape.
        requestedOrientation = if (intent.getBooleanExtra("portrait", false))
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Any other value, including a missing extra, goes to catalog(), which treats only
        // "series" specially.
        if (intent.getStringExtra("screen") == "live") live() else catalog()
    }

    private fun live() {
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_main)
        // Interactive: the category button toggles the category column, the player records a tap.
        findViewById<android.view.View>(R.id.btn_select_category).setOnClickListener {
            val cv = findViewById<android.view.View>(R.id.rv_categories)
            // Any state other than VISIBLE (INVISIBLE or GONE) switches to VISIBLE.
            cv.visibility = if (cv.visibility == android.view.View.VISIBLE) android.view.View.GONE
                else android.view.View.VISIBLE
            lastAction = "categories"
        }
        // When a fixture plays, this listener is replaced further down, so "fullscreen" is
        // recorded only without a fixture.
        findViewById<android.view.View>(R.id.player_container).setOnClickListener {
            lastAction = "fullscreen"
        }
        LiveAppearance(this, intent.getBooleanExtra("television", false)).apply()
        findViewById<android.view.View>(R.id.tv_layout).visibility = android.view.View.VISIBLE
        findViewById<android.view.View>(R.id.player_loading).visibility = android.view.View.GONE
        findViewById<TextView>(R.id.tv_channel_name).text = "INO Nature"
        findViewById<TextView>(R.id.tv_current_program).text = "Wonders of the natural world"
        findViewById<TextView>(R.id.tv_program_time).text = "14:00 - 15:00"
        // Static backdrop placed behind the player, which stays hidden unless a fixture plays.
        val thumb = ImageView(this).apply {
            setImageResource(R.drawable.sample_robot_backdrop)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // The backdrop is inserted at index 0 of player_view's parent so it draws beneath the
        // player, sized -1 by -1 (MATCH_PARENT).
        val playerFrame = findViewById<android.view.ViewGroup>(R.id.player_view).parent
            as android.view.ViewGroup
        playerFrame.addView(thumb, 0, android.view.ViewGroup.LayoutParams(-1, -1))
        // INVISIBLE keeps the player's layout space while the backdrop shows through; the fixture
        // branch makes it VISIBLE again.
        findViewById<android.view.View>(R.id.player_view).visibility =
            android.view.View.INVISIBLE
            val names = listOf("INO Nature","World News","Live Sports","Cinema HD","Family","Documentaries","Music Live","Discovery","Travel","Classic Movies","Science","Adventure")
            // Stream ids are 1-based, so the 12 names get ids 1 to 12.
            val channels = names.mapIndexed { i, n -> LiveStream(n, i + 1, null) }
            // Category column with fixed preview counts; "0" (All) starts selected.
            val counts = mapOf("0" to channels.size, "-2" to 1, "-1" to 0, "1" to channels.size)
            val cv = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_categories)
            cv.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
            cv.adapter = CategoryAdapter(
                listOf(Category("0", "All"),
                    Category("-2", "Recently Viewed"),
                    Category("-1", "Favorites"),
                    Category("1", "General")),
                false, counts, "0") { lastAction = "category:${it.categoryId}" }
            // Fixture affordance: when opened with a loopback fixture URL (http://127.0.0.1:<port>/),
            // play the fixture channels through StreamPlayback in player_view.
            val base = intent.getStringExtra("fixture")?.let { Uri.parse(it) }
                ?.takeIf { it.scheme == "http" && it.host == "127.0.0.1" && it.port > 0 }
                ?.let { it.toString().trimEnd('/') }
        if (base != null) {
                val playerView = findViewById<androidx.media3.ui.PlayerView>(R.id.player_view)
                playerView.visibility = android.view.View.VISIBLE
                playerView.useController = false
                // Fixture playlist for fullscreen: 201/202 resolve against the loopback server.
                val zap = listOf(
                    LiveStream("Fixture One", 201, null, null, "1"),
                    LiveStream("Fixture Two", 202, null, null, "1"))
                // Captured by zapTo and by the fullscreen current lambda, so fullscreen always
                // sees the last zapped channel.
                var zapCurrent = zap.first()
                fun zapTo(c: LiveStream) {
                    zapCurrent = c
                    playback?.start("$base/live/demo/demo/${c.streamId}.ts", 0L, false, true)
                }
                // The loading callback shows player_loading while l is true and hides it
                // otherwise.
                playback = StreamPlayback(this, playerView) { l ->
                    findViewById<android.view.View>(R.id.player_loading)
                        .visibility = if (l) android.view.View.VISIBLE else android.view.View.GONE }
                // This must run after playback is assigned; earlier, the safe call would skip
                // start without any error.
                zapTo(zapCurrent)
                // Tapping the player opens the inline fullscreen with the fixture channels.
                fullscreen = InlineFullscreen(this, playerView)
                findViewById<android.view.View>(R.id.player_container).setOnClickListener {
                    // channelsFor returns both fixture channels whatever category is asked for,
                    // and onDpad runs the given action straight away.
                    fullscreen?.show(InlineFullscreen.LiveControls(
                        categories = listOf(Category("0", "All"),
                            Category("1", "General")),
                        channelsFor = { zap },
                        current = { zapCurrent },
                        onZap = { zapTo(it) },
                        onDpad = { _, action -> action() }) {})
                }
        }
            val list = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_channels)
            list.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
            // A channel click records its stream id, e.g. "channel:4".
            val ch = ChannelAdapter(
                channels,
                { lastAction = "channel:${it.streamId}" })
            ch.selectChannel(1)
            list.adapter = ch
    }

    override fun onDestroy() {
        // Both calls are no-ops when no fixture was played, because the fields stay null.
        fullscreen?.dismiss()
        playback?.release()
        super.onDestroy()
    }

    private fun catalog() {
        val series = intent.getStringExtra("screen") == "series"
        setContentView(if (series) R.layout.activity_series_category else R.layout.activity_movie_category)
        // Styles the catalog page; the sort toggle is recorded.
        CatalogAppearance.apply(
            this, intent.getBooleanExtra("television", false), false) { lastAction = "sort:$it" }
        val categoryResId = if (series) R.id.tv_series_category_path else R.id.tv_movie_category_path
        // This fixed label matches the 45 items from getItemCount below.
        findViewById<android.widget.TextView>(categoryResId).text = "All (45)"
        // Movie cards take their title and poster from the bundled fixture records.
        val fixtures = assets.open("preview_catalog.json").bufferedReader().use {
            com.google.gson.JsonParser.parseReader(it).asJsonArray.toList()
        }
        val listRes = if (series) R.id.rv_series_list else R.id.rv_movie_list
        findViewById<androidx.recyclerview.widget.RecyclerView>(listRes).adapter = object : androidx.recyclerview.widget.RecyclerView.Adapter<PosterHolder>() {
            override fun onCreateViewHolder(parent: android.view.ViewGroup, type: Int): PosterHolder {
                val v = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_movie, parent, false)
                return PosterHolder(v)
            }
            // The count is fixed at 45 whatever the number of fixture records.
            override fun getItemCount() = 45
            override fun onBindViewHolder(holder: PosterHolder, pos: Int) {
                // Positions wrap around the records, e.g. with 10 records position 23 uses record
                // 3, so at least one record is required.
                val fixture = fixtures[pos % fixtures.size].asJsonObject
                val contentType = if (series) ContentType.SERIES
                    else ContentType.VOD
                CatalogAppearance.stylePoster(holder.itemView, contentType)
                holder.itemView.findViewById<TextView>(R.id.tv_name).text = fixture["title"].asString
                // Every card shows the same fixed rating.
                CatalogAppearance.bindRating(holder.itemView, "7.2")
                holder.itemView.findViewById<TextView>(R.id.tv_name)
                    .setTextColor(ThemeManager.palette(this@ScreensPreviewActivity).foreground)
                // No matching drawable falls back to the dune poster.
                val resId = resources.getIdentifier("sample_" + fixture["name"].asString + "_poster",
                    "drawable", packageName)
                val poster = holder.itemView.findViewById<ImageView>(R.id.iv_poster)
                // getIdentifier looks up "sample_<name>_poster" at runtime and returns 0 when no
                // such drawable exists.
                poster.setImageResource(if (resId != 0) resId else R.drawable.sample_dune_poster)
                // pos is fixed when the card is bound, so a tap records that bind's position.
                holder.itemView.setOnClickListener { lastAction = "movie:$pos" }
            }
        }
        // Interactive category column.
        val cats = listOf("All", if (series) "Recently Viewed" else "Favorites", "New Releases",
            "Action", "Adventure", "Comedy", "Drama", "Family", "Documentaries", "Sci-Fi", "Thriller")
        // Series and movie screens use different column ids, and index 1 is "Recently Viewed" or
        // "Favorites" to match.
        val listRv = if (series) R.id.rv_series_categories_list else R.id.rv_movie_categories
        findViewById<androidx.recyclerview.widget.RecyclerView>(listRv).apply {
            // Category ids are the index strings, so "0" is All; row i shows 2 + i, e.g. "Action"
            // at index 3 shows 5.
            layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this@ScreensPreviewActivity)
            // "All" carries the total of 45; the other rows carry fixed preview counts.
            adapter = CategoryAdapter(
                cats.mapIndexed { i, c -> Category(i.toString(), c) },
                overlay = false,
                counts = cats.indices.associate { i -> i.toString() to (if (i == 0) 45 else 2 + i) },
                selected = "0") { lastAction = "category:${it.categoryId}" }
        }
    }

    /**
     * The holder stores no view references, so onBindViewHolder looks up tv_name and iv_poster on
     * every bind.
     */
    class PosterHolder(v: android.view.View) : RecyclerView.ViewHolder(v)
}
