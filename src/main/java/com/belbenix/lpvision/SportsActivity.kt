/*
 * Shows one league's match scores for a chosen day, with controls to switch league, move between
 * days or pick a date, and filter by match phase. A loop refreshes the data every minute while the
 * screen is started. League, date and league changes go through changed(), which drops the current
 * board and calls reload(). reload() loads a SportsBoard off the main thread and passes it to
 * render(). render() rebuilds the grid of MatchRow cards only when the ordered list of visible
 * match ids changes, and otherwise rebinds the existing cards in place.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SportsActivity : LocalizedActivity() {
    /**
     * Lazy, so the palette is first built when onCreate sets the background, after super.onCreate
     * has run.
     */
    private val palette by lazy { ThemeManager.palette(this) }

    /**
     * These are getters rather than stored values, so every access reads the current system zone
     * and app language.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()
    private val timeFormat: DateTimeFormatter
        get() = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(AppLanguage.locale(this))
    private val dateFormat: DateTimeFormatter
        get() = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(AppLanguage.locale(this))

    /**
     * Holds the four filter buttons in the order All, Live, Upcoming, Finished; the button at
     * position p stands for filter value p - 1.
     */
    private val tabs = arrayListOf<Button>()

    private lateinit var dateButton: Button
    private lateinit var refresh: ImageButton
    private lateinit var notice: TextView
    private lateinit var grid: GridLayout
    private lateinit var credit: TextView

    /**
     * timer is the polling loop started in onStart, and request is the current load; reload()
     * cancels and replaces request.
     */
    private var timer: Job? = null
    private var request: Job? = null

    /**
     * Null means no data yet for the current league and day; render() then shows the loading text
     * and an empty grid.
     */
    private var board: SportsBoard? = null

    private var leagueIndex = 0
    private var day = LocalDate.now()

    /**
     * -1 shows all matches, and 0, 1 and 2 select the live, upcoming and finished phases, matching
     * the when in render().
     */
    private var filter = -1
    /**
     * The match ids of the last grid build joined into one string. Its initial empty value equals
     * the key of an empty list, so the first render does no rebuild.
     */
    private var signature = ""
    /**
     * Maps match id to its card, in the same order the cards were added to the grid.
     */
    private val rows = LinkedHashMap<String, MatchRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Takes the saved state first, then the stored preference, then 0, and clamps the result
        // into the league list's index range.
        leagueIndex = (savedInstanceState?.getInt(STATE_LEAGUE)
            ?: getSharedPreferences("sports", MODE_PRIVATE).getInt("league", 0))
            .coerceIn(SportsScores.leagues.indices)
        // With no saved state the key is null and parse throws, so runCatching falls back to
        // today; a malformed saved string falls back the same way.
        day = runCatching { LocalDate.parse(savedInstanceState?.getString(STATE_DAY)) }
            .getOrDefault(LocalDate.now())
        // The debug-only fixture date applies only on a fresh start, so it never overrides a
        // restored date.
        if (BuildConfig.DEBUG && savedInstanceState == null)
            intent.getStringExtra("SPORTS_FIXTURE_DAY")?.let { day = LocalDate.parse(it) }
        filter = savedInstanceState?.getInt(STATE_FILTER, -1) ?: -1

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(20))
            setBackgroundColor(palette.background)
        }

        content.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(getString(R.string.l10n_sports), 24f).apply {
                setTypeface(typeface, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button(getString(R.string.l10n_sports_channels)) { showChannels() },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)).apply {
                    marginEnd = dp(8)
                })
            addView(icon(R.drawable.lp_arrow_left, getString(R.string.l10n_back)) { finish() },
                LinearLayout.LayoutParams(dp(44), dp(44)))
        })

        val league = Spinner(this).apply {
            adapter = object : ArrayAdapter<String>(
                this@SportsActivity, android.R.layout.simple_spinner_dropdown_item,
                SportsScores.leagues.map { it.name },
            ) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (super.getView(position, convertView, parent) as TextView).apply {
                        setTextColor(palette.foreground)
                        textSize = 15f
                    }

                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
                    (super.getDropDownView(position, convertView, parent) as TextView).apply {
                        setBackgroundColor(palette.surface)
                        setTextColor(palette.foreground)
                    }
            }
            background = stateful()
            isFocusable = true
            setSelection(leagueIndex)

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
                    // The spinner also reports its initial selection, which equals leagueIndex;
                    // this guard stops that report from clearing the board and reloading.
                    if (index == leagueIndex) return
                    leagueIndex = index
                    getSharedPreferences("sports", MODE_PRIVATE).edit().putInt("league", index).apply()
                    changed()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }

        // Screens at least 700dp wide put the league picker and the date controls on one row;
        // narrower screens stack them.
        val dual = resources.configuration.screenWidthDp >= 700
        content.addView(LinearLayout(this).apply {
            orientation = if (dual) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            addView(league, LinearLayout.LayoutParams(
                if (dual) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                dp(44), if (dual) 1f else 0f,
            ).apply { if (dual) marginEnd = dp(12) else bottomMargin = dp(8) })
            addView(LinearLayout(this@SportsActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(icon(R.drawable.lp_arrow_left, getString(R.string.l10n_sport_previous)) {
                    day = day.minusDays(1)
                    changed()
                }, LinearLayout.LayoutParams(dp(44), dp(44)))
                // The lambda's own day parameter shadows the field, hence the qualified
                // assignment. DatePickerDialog months are zero-based, which is why the code adds 1
                // to the picked month and subtracts 1 from monthValue. Its label is filled in by
                // updateDate().
                dateButton = button("") {
                    android.app.DatePickerDialog(
                        this@SportsActivity,
                        R.style.InoDatePicker,
                        { _, year, month, day ->
                            this@SportsActivity.day = LocalDate.of(year, month + 1, day)
                            changed()
                        },
                        day.year,
                        day.monthValue - 1,
                        day.dayOfMonth,
                    ).show()
                }
                addView(
                    dateButton,
                    LinearLayout.LayoutParams(0, dp(44), 1f).apply {
                        marginStart = dp(8)
                        marginEnd = dp(8)
                    },
                )
                addView(icon(R.drawable.lp_arrow_right, getString(R.string.l10n_next)) {
                    day = day.plusDays(1)
                    changed()
                }, LinearLayout.LayoutParams(dp(44), dp(44)))
                refresh = icon(R.drawable.lp_refresh_cw, getString(R.string.l10n_refresh)) {
                    reload(forceRefresh = true)
                }
                addView(refresh, LinearLayout.LayoutParams(dp(44), dp(44)).apply {
                    marginStart = dp(8)
                })
            }, LinearLayout.LayoutParams(
                if (dual) 0 else ViewGroup.LayoutParams.MATCH_PARENT,
                dp(44), if (dual) 1.5f else 0f,
            ))
        }, linear(top = 12))

        content.addView(LinearLayout(this).apply {
            listOf(
                R.string.l10n_all, R.string.l10n_live,
                R.string.l10n_sport_upcoming, R.string.l10n_sport_finished,
            ).forEachIndexed { position, label ->
                tabs += button(getString(label)) {
                    // Tab positions 0..3 become filter values -1..2. Only render() runs here
                    // because the loaded board already holds every phase.
                    filter = position - 1
                    render()
                }.also { it.tag = "sports_filter_${position - 1}" }
                addView(tabs.last(), LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                    if (position > 0) marginStart = dp(6)
                })
            }
        }, linear(top = 12))

        notice = text(getString(R.string.l10n_loading), 13f, secondary = true).apply {
            setPadding(0, dp(10), 0, dp(10))
            // A polite live region lets screen readers announce the loading, stale, empty or count
            // text when it changes.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        content.addView(notice)

        grid = GridLayout(this).apply {
            // Uses the same 700dp breakpoint as the control row, giving two card columns on wide
            // screens.
            columnCount = if (resources.configuration.screenWidthDp >= 700) 2 else 1
        }
        content.addView(grid, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ))

        credit = text("ESPN", 11f, secondary = true).apply {
            setPadding(0, dp(14), 0, dp(4))
        }
        content.addView(credit)

        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(palette.background)
            addView(content)
        })

        // Runs before any data exists, so the notice reads loading and the filter tabs show the
        // restored selection.
        updateDate()
        render()
    }

    override fun onStart() {
        super.onStart()
        // Loads once at once and then again every 60 seconds. These non-forced reloads cancel any
        // request still running.
        timer = lifecycleScope.launch {
            while (isActive) {
                reload(forceRefresh = false)
                delay(60_000)
            }
        }
    }

    override fun onStop() {
        // Stops both the loop and any load in flight while the screen is not visible; onStart
        // starts a new loop.
        timer?.cancel()
        request?.cancel()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STATE_LEAGUE, leagueIndex)
        // Stored in ISO form, which LocalDate.parse in onCreate reads back.
        outState.putString(STATE_DAY, day.toString())
        outState.putInt(STATE_FILTER, filter)
        super.onSaveInstanceState(outState)
    }

    private fun updateDate() {
        dateButton.text = buildString {
            // Compared with the date at call time, so the "today" prefix depends on when the label
            // was last updated.
            if (day == LocalDate.now()) append(getString(R.string.l10n_sport_today)).append("  ")
            append(day.format(dateFormat))
        }
    }

    /**
     * Clearing board first makes the next render show loading. The sentinel signature cannot equal
     * the empty key of an empty list, so that render also tears down the old cards before reload()
     * fetches new data.
     */
    private fun changed() {
        board = null
        signature = "!changed"
        updateDate()
        render()
        reload()
    }

    private fun reload(forceRefresh: Boolean = false) {
        // A forced refresh is ignored while a load is running, so repeated taps do not restart it.
        // Any other reload cancels the running one, so the latest league and day win.
        if (forceRefresh && request?.isActive == true) return
        request?.cancel()
        request = lifecycleScope.launch {
            refresh.alpha = 0.5f
            // During polling an existing board stays on screen; only a missing board brings back
            // the loading text.
            if (board == null) notice.setText(R.string.l10n_loading)

            try {
                // In debug builds a JSON fixture passed in the intent replaces the network load
                // for every league and day.
                val fixture = if (BuildConfig.DEBUG) intent.getStringExtra("SPORTS_FIXTURE_JSON") else null

                val fresh = withContext(Dispatchers.IO) {
                    fixture?.let { SportsBoard(SportsScores.parse(it), Instant.now()) }
                        ?: SportsScores.load(SportsScores.leagues[leagueIndex], day, forceRefresh)
                }
                // Drops a result that arrives after this job was cancelled, so data for a
                // superseded league or day never replaces board.
                ensureActive()
                board = fresh
                render()
            } catch (exception: CancellationException) {
                // Rethrown so that cancellation ends the coroutine normally instead of being shown
                // as the unavailable message.
                throw exception
            } catch (_: Exception) {
                // The previous board, if any, stays in place; only the notice changes until the
                // next render.
                notice.setText(R.string.l10n_sport_unavailable)
            } finally {
                // Runs after success, failure and cancellation alike, so the refresh icon never
                // stays dimmed.
                refresh.alpha = 1f
            }
        }
    }

    private fun text(value: String, size: Float, secondary: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(if (secondary) palette.secondary else palette.foreground)
    }

    /**
     * Clearing the minimum sizes and the background tint lets the 44dp or 40dp layout heights and
     * the stateful() background take effect.
     */
    private fun button(label: String, action: () -> Unit) = Button(this).apply {
        text = label
        textSize = 13f
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        setPadding(dp(12), 0, dp(12), 0)
        setTextColor(palette.foreground)
        backgroundTintList = null
        background = stateful()
        id = View.generateViewId()
        isFocusable = true
        setOnClickListener { action() }
    }

    private fun icon(resource: Int, label: String, action: () -> Unit) = ImageButton(this).apply {
        setImageResource(resource)
        imageTintList = ColorStateList.valueOf(palette.foreground)
        contentDescription = label
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = stateful()
        isFocusable = true
        tooltipText = label
        id = View.generateViewId()
        setOnClickListener { action() }
    }

    /**
     * A StateListDrawable uses the first entry that matches. So focus, with its thick accent
     * stroke, wins over selection, and the empty state set last is the default.
     */
    private fun stateful(): StateListDrawable {
        val radius = dp(6)
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused),
                ThemeManager.shape(palette.surface, radius).apply { setStroke(dp(3), palette.accent) })
            addState(intArrayOf(android.R.attr.state_selected),
                ThemeManager.shape(palette.surface, radius, palette.accent))
            addState(intArrayOf(), ThemeManager.shape(palette.surface, radius, palette.border))
        }
    }

    private fun linear(top: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(top) }

    /**
     * Truncates toward zero; for example, 44dp at density 2.75 gives 121 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun render() {
        // Highlights only the tab whose filter value matches, using the same position - 1 mapping
        // as the tabs.
        tabs.forEachIndexed { position, button -> button.isSelected = filter == position - 1 }

        val available = board
        val phase = when (filter) {
            0 -> MatchPhase.LIVE
            1 -> MatchPhase.UPCOMING
            2 -> MatchPhase.FINISHED
            else -> null
        }
        val visible = available?.matches.orEmpty().filter { phase == null || it.phase == phase }

        // The checks run in order: no board, stale board, nothing visible, else league name and
        // count, such as "NBA  ·  3" for three visible matches.
        notice.text = when {
            available == null -> getString(R.string.l10n_loading)
            available.stale -> getString(R.string.l10n_sport_stale)
            visible.isEmpty() -> getString(R.string.l10n_sport_empty)
            else -> "${SportsScores.leagues[leagueIndex].name}  ·  ${visible.size}"
        }
        // Shows the source name until a board arrives, then the board's update time in the device
        // zone.
        credit.text = if (available == null) "ESPN" else getString(
            R.string.l10n_sport_updated,
            available.updated.atZone(zone).format(timeFormat),
        )

        // joinToString uses ", " by default, so ids "a" and "b" give "a, b"; order changes count
        // as a different signature.
        val newSignature = visible.joinToString { it.id }
        if (signature != newSignature) {
            // Notes which match card held focus before the views are removed, so focus can be
            // restored after the rebuild.
            val focused = rows.entries.firstOrNull { it.value.root.hasFocus() }?.key
            // Cancels pending badge loads on the cards about to be removed.
            rows.values.forEach {
                Glide.with(this).clear(it.homeBadge)
                Glide.with(this).clear(it.awayBadge)
            }
            rows.clear()
            grid.removeAllViews()

            visible.forEachIndexed { index, item ->
                val row = MatchRow()
                rows[item.id] = row
                grid.addView(row.root, GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                ).apply {
                    // Zero width with column weight 1 splits the width evenly. Cards fill row by
                    // row, so in two columns the even indexes are on the left and get the gap
                    // margin.
                    width = 0
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    bottomMargin = dp(10)
                    if (grid.columnCount > 1 && index % 2 == 0) marginEnd = dp(10)
                })
            }

            // If the focused match is still visible its new card gets focus; otherwise the
            // selected tab does, with filter + 1 turning -1..2 into tab index 0..3.
            focused?.let { key ->
                (rows[key]?.root ?: tabs[(filter + 1).coerceIn(tabs.indices)]).requestFocus()
            }
            signature = newSignature
        }

        // Runs on every render, rebuild or not, so scores and status refresh in place on existing
        // cards.
        visible.forEach { rows[it.id]?.bind(it) }
    }

    private fun phaseLabel(phase: MatchPhase) = getString(
        when (phase) {
            MatchPhase.LIVE -> R.string.l10n_live
            MatchPhase.UPCOMING -> R.string.l10n_sport_upcoming
            MatchPhase.FINISHED -> R.string.l10n_sport_finished
        }
    )

    private fun showChannels() {
        // Collects the ids of live categories whose names match sport, football or soccer
        // keywords, then keeps the live streams in those categories.
        val streams = DataHolder.liveCategories
            .filter {
                CategoryNameUtils.categoryContainsAnyKeyword(
                    it.categoryName, listOf("sport", "football", "soccer"))
            }
            .map { it.categoryId }.toSet()
            .let { ids -> DataHolder.liveStreams.filter { it.categoryId in ids } }

        VisionDialogs.builder(this)
            .setTitle(R.string.l10n_sports_channels)
            .apply {
                // With no matching streams the dialog shows a message instead of a list.
                if (streams.isEmpty()) setMessage(R.string.l10n_no_sports)
                else setItems(streams.map { it.name }.toTypedArray()) { _, index ->
                    val stream = streams[index]
                    // Opens the player with the chosen stream's id and name.
                    startActivity(
                        Intent(this@SportsActivity, TvPlayerActivity::class.java)
                            .putExtra("STREAM_ID", stream.streamId)
                            .putExtra("CHANNEL_NAME", stream.name)
                    )
                }
            }
            .setNegativeButton(R.string.l10n_close, null)
            .show()
    }

    /**
     * One card per match. bind() may be called many times on the same card as data refreshes.
     */
    private inner class MatchRow {
        val root = LinearLayout(this@SportsActivity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = stateful()
            isFocusable = true
            isClickable = true
            id = View.generateViewId()
        }
        private val status = text("", 11f, secondary = true)
        val homeBadge = ImageView(this@SportsActivity)
        val awayBadge = ImageView(this@SportsActivity)
        private val homeName = text("", 14f)
        private val awayName = text("", 14f)
        private val homeScore = text("", 20f)
        private val awayScore = text("", 20f)
        private val venue = text("", 11f, secondary = true)

        init {
            root.addView(status)
            listOf(
                Triple(homeBadge, homeName, homeScore),
                Triple(awayBadge, awayName, awayScore),
            ).forEach { (badge, name, score) ->
                root.addView(LinearLayout(this@SportsActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    // Badges are hidden from accessibility because the card's content description
                    // already names both teams.
                    badge.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    addView(badge, LinearLayout.LayoutParams(dp(32), dp(32)).apply {
                        marginEnd = dp(10)
                    })
                    name.maxLines = 1
                    name.ellipsize = TextUtils.TruncateAt.END
                    addView(name, LinearLayout.LayoutParams(0, dp(38), 1f)).also {
                        name.gravity = Gravity.CENTER_VERTICAL
                    }
                    score.setTypeface(score.typeface, Typeface.BOLD)
                    addView(score, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ))
                })
            }
            venue.maxLines = 1
            venue.ellipsize = TextUtils.TruncateAt.END
            root.addView(venue)
        }

        fun bind(item: SportsMatch) {
            root.tag = "sports_match_${item.id}"
            homeName.text = item.home.name
            awayName.text = item.away.name
            // A missing score shows as a dash on the card; the content description uses an empty
            // string instead.
            homeScore.text = item.home.score ?: "–"
            awayScore.text = item.away.score ?: "–"
            val kickoffText = item.start?.atZone(zone)?.format(timeFormat).orEmpty()
            // Upcoming matches show the kickoff time, which is empty when start is null; other
            // phases show the detail text.
            status.text = "${phaseLabel(item.phase)}  ·  " +
                if (item.phase == MatchPhase.UPCOMING) kickoffText else item.detail
            venue.text = item.venue
            venue.isVisible = item.venue.isNotEmpty()
            bindBadge(homeBadge, item.home.badge)
            bindBadge(awayBadge, item.away.badge)

            root.contentDescription =
                "${item.home.name} ${item.home.score.orEmpty()}, " +
                    "${item.away.name} ${item.away.score.orEmpty()}, ${status.text}"
            // Replaced on each bind, so the dialog always shows the latest data. Blank lines are
            // filtered out before joining with blank-line gaps.
            root.setOnClickListener {
                val kickoff = item.start?.atZone(zone)?.let {
                    "${it.format(dateFormat)}  ${it.format(timeFormat)}"
                }.orEmpty()
                VisionDialogs.builder(this@SportsActivity)
                    .setTitle("${item.home.name} – ${item.away.name}")
                    .setMessage(listOf(
                        phaseLabel(item.phase),
                        "${item.home.score ?: "–"} : ${item.away.score ?: "–"}",
                        kickoff, item.detail, item.venue, "ESPN",
                    ).filter { it.isNotBlank() }.joinToString("\n\n"))
                    .setPositiveButton(R.string.l10n_close, null)
                    .show()
            }
        }

        private fun bindBadge(view: ImageView, url: String?) {
            // The tag holds the last requested URL; the same URL with an image already present
            // skips a new Glide request.
            if (view.tag == url && view.drawable != null) return
            view.tag = url
            // The volleyball drawable is used both while loading and when the load fails or the
            // URL is null.
            Glide.with(this@SportsActivity).load(url).placeholder(R.drawable.lp_volleyball)
                .error(R.drawable.lp_volleyball).fitCenter().into(view)
        }
    }

    /**
     * Bundle keys shared by onCreate and onSaveInstanceState; STATE_LEAGUE has the same text as
     * the preference key.
     */
    private companion object {
        const val STATE_LEAGUE = "league"
        const val STATE_DAY = "day"
        const val STATE_FILTER = "filter"
    }
}
