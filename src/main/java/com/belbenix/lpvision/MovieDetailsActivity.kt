/*
 * Shows one VOD movie. It reads panel credentials from shared preferences, builds the movie's
 * stream URL from the intent extras, fills the text fields with placeholders and then replaces
 * them with metadata fetched on the IO dispatcher. A preview player is created lazily by
 * ensurePlayback, fed the URL by startPreview, and moved into an InlineFullscreen overlay by
 * openFullScreen. Progress goes to PlaybackProgressStore on pause, stop, destroy, heartbeat and
 * before a movie switch, and a resume dialog is offered once per loaded movie. Tapping a suggested
 * movie reloads this same activity with that movie rather than opening a new screen.
 */
package com.belbenix.lpvision

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MovieDetailsActivity : LocalizedActivity() {
    /**
     * Resolved when the activity is constructed; only fetchMovieDetails uses it, to get the API
     * for currentDns.
     */
    private val repository = LpVisionApp.getInstance().repository

    private lateinit var playerView: PlayerView
    private lateinit var ivPlaceholder: ImageView
    private lateinit var ivPlayIcon: ImageView
    private lateinit var ivBg: ImageView

    private lateinit var tvTitle: TextView
    private lateinit var tvRating: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvGenresList: TextView
    private lateinit var tvDirector: TextView
    private lateinit var tvCast: TextView
    private lateinit var tvSynopsis: TextView

    /**
     * Null until ensurePlayback runs, and null again after onPause releases playback, so the next
     * preview builds a fresh StreamPlayback; it mirrors playback.player so listeners and the save
     * routine can check it directly.
     */
    private var player: ExoPlayer? = null
    private var playback: StreamPlayback? = null
    /**
     * Stays -1 when the intent has no STREAM_ID; every progress, resume and watched step skips ids
     * of zero or below.
     */
    private var currentStreamId = -1
    /**
     * Empty until loadMovie builds it; startPreview and openFullScreen do nothing but return (or
     * toast) while it is blank.
     */
    private var currentStreamUrl = ""
    private var currentDns = ""
    private var currentUser = ""
    private var currentPass = ""
    private var currentContainer = "mp4"
    /**
     * Cleared by loadMovie and set the first time the dialog is offered, so later STATE_READY
     * events for the same movie, such as after buffering, do not prompt again.
     */
    private var resumePromptConsumedForMedia = false
    private var currentCategoryId = ""
    private var currentIcon: String? = null
    private var isFavorite = false
    /**
     * Kept so each new fetch cancels the previous one; otherwise a slow reply for an earlier movie
     * could overwrite the fields of the one now shown.
     */
    private var detailsJob: Job? = null

    private lateinit var btnLanguage: TextView
    private lateinit var btnResolution: TextView
    private lateinit var btnFavorite: TextView
    private var fullscreen: InlineFullscreen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The heartbeat observer is given the same save routine used on pause, stop and destroy.
        lifecycle.addObserver(PlaybackHeartbeat { saveMovieProgressIfNeeded() })
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_movie_details)

        // Read before loadMovie because both the stream URL and the details request need them;
        // missing keys become empty strings.
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        currentDns = prefs.getString("DNS", "") ?: ""
        currentUser = prefs.getString("USER", "") ?: ""
        currentPass = prefs.getString("PASS", "") ?: ""

        // Must run before updateFavoriteUI and loadMovie, which touch the lateinit views.
        initUI()

        currentStreamId = intent.getIntExtra("STREAM_ID", -1)
        val name = intent.getStringExtra("MOVIE_NAME") ?: ""
        currentIcon = intent.getStringExtra("STREAM_ICON")
        currentContainer = intent.getStringExtra("CONTAINER") ?: "mp4"
        currentCategoryId = intent.getStringExtra("CATEGORY_ID") ?: ""
        val rating = intent.getStringExtra("MOVIE_RATING")
        isFavorite = HistoryManager.isFavorite(this, currentStreamId, ContentType.VOD)
        updateFavoriteUI()

        // Sets currentStreamUrl, so it has to come before the optional startPreview below, which
        // returns early on a blank URL.
        loadMovie(currentStreamId, name, currentIcon, currentContainer, rating)
        fetchSuggestedMovies()
        HistoryManager.addToHistory(this, HistoryItem(
            id = currentStreamId, name = name, icon = currentIcon,
            type = ContentType.VOD, container = currentContainer,
            categoryId = currentCategoryId
        ))

        // Inicia o preview automaticamente quando solicitado pelo intent
        if (intent.getBooleanExtra("CONTINUE_PLAYBACK", false)) {
            startPreview()
        }
    }

    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view)
        playerView.visibility = View.INVISIBLE
        ivPlaceholder = findViewById(R.id.iv_player_placeholder)
        ivPlayIcon = findViewById(R.id.iv_play_icon_center)
        ivBg = findViewById(R.id.iv_bg_wallpaper)

        tvTitle = findViewById(R.id.tv_title)
        tvRating = findViewById(R.id.tv_rating)
        tvSubtitle = findViewById(R.id.tv_subtitle)
        tvGenresList = findViewById(R.id.tv_genres_list)
        tvDirector = findViewById(R.id.tv_director)
        tvCast = findViewById(R.id.tv_cast)
        tvSynopsis = findViewById(R.id.tv_synopsis)

        btnLanguage = findViewById(R.id.btn_language)
        btnResolution = findViewById(R.id.btn_resolution)
        btnFavorite = findViewById(R.id.btn_favorite)

        // A player that exists and is not idle goes fullscreen; otherwise playback starts inline.
        // Idle covers the state loadMovie leaves behind after player.stop().
        DetailsPlaybackTouch.attach(this) {
            if (player != null && player?.playbackState != Player.STATE_IDLE) openFullScreen() else startPreview()
        }
        findViewById<View>(R.id.btn_full_screen).setOnClickListener { openFullScreen() }

        // The language and resolution buttons only show a toast.
        btnLanguage.setOnClickListener { Toast.makeText(this, tr(R.string.l10n_audio_player), Toast.LENGTH_SHORT).show() }
        btnResolution.setOnClickListener { Toast.makeText(this, tr(R.string.l10n_quality_stream), Toast.LENGTH_SHORT).show() }
        btnFavorite.setOnClickListener {
            // Local state and the star icon flip first; the toggled item is built from the current
            // id and title, so after a suggestion switch it targets the new movie.
            isFavorite = !isFavorite
            updateFavoriteUI()
            HistoryManager.toggleFavorite(
                this,
                HistoryItem(
                    currentStreamId,
                    tvTitle.text.toString(),
                    currentIcon,
                    ContentType.VOD,
                    container = currentContainer,
                    categoryId = currentCategoryId,
                ),
            )
        }
    }

    /**
     * Returns the existing playback or builds one on playerView; the listener is attached only at
     * creation, so it is never registered twice on the same player.
     */
    private fun ensurePlayback(): StreamPlayback {
        playback?.let { return it }
        return StreamPlayback(this, playerView).also {
            playback = it
            player = it.player
            it.player.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    // READY may offer the resume dialog; ENDED marks the movie watched with its
                    // duration, or 0 if the player is already gone.
                    if (playbackState == Player.STATE_READY) maybeOfferResumeForCurrentMovie()
                    if (playbackState == Player.STATE_ENDED && currentStreamId > 0) {
                        PlaybackProgressStore.markWatched(this@MovieDetailsActivity, PlaybackProgressStore.vodKey(currentStreamId), player?.duration ?: 0L)
                    }
                }
            })
        }
    }

    /**
     * Offers only when not yet offered for this movie, the id is positive and the stored position
     * is at least MIN_RESUME_MS. startPreview starts paused in exactly that case, so the dialog's
     * choice decides whether to seek and play. Continue seeks to the stored ms and plays; From
     * start clears the stored entry and seeks to 0.
     */
    private fun maybeOfferResumeForCurrentMovie() {
        if (resumePromptConsumedForMedia || currentStreamId <= 0) return
        val key = PlaybackProgressStore.vodKey(currentStreamId)
        val ms = PlaybackProgressStore.getMs(this, key)
        if (ms < PlaybackProgressStore.MIN_RESUME_MS) return
        resumePromptConsumedForMedia = true
        showResumePlaybackDialog(
            ms,
            onContinue = { player?.seekTo(ms); player?.playWhenReady = true; player?.play(); ivPlaceholder.visibility = View.GONE },
            onFromStart = { PlaybackProgressStore.clear(this, key); player?.seekTo(0L); player?.playWhenReady = true; ivPlaceholder.visibility = View.GONE },
        )
    }

    private fun updateFavoriteUI() {
        btnFavorite.setCompoundDrawablesWithIntrinsicBounds(
            if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, 0, 0, 0
        )
    }

    /**
     * Resets the resume flag, rebuilds the URL, for example type "movie", id 42 and container
     * "mkv" passed to StreamUrls.build, and shows placeholder texts. The player is stopped, not
     * released, so it turns idle and the next tap restarts preview with the new URL.
     */
    private fun loadMovie(streamId: Int, name: String?, icon: String?, container: String, rating: String?) {
        resumePromptConsumedForMedia = false
        currentStreamId = streamId
        currentStreamUrl = StreamUrls.build(currentDns, "movie", currentUser, currentPass, streamId.toString(), container)
        tvTitle.text = name
        // A null or blank rating shows "0.0" until fetched details supply a non-blank one.
        tvRating.text = if (rating.isNullOrBlank()) "0.0" else rating
        tvSubtitle.text = tr(R.string.l10n_movie)
        tvGenresList.text = tr(R.string.l10n_not_available)
        tvDirector.text = tr(R.string.l10n_director_unknown)
        tvCast.text = tr(R.string.l10n_cast_unknown)
        tvSynopsis.text = tr(R.string.l10n_loading)

        // Placeholder, fallback and error all use the surface colour, so a null icon or failed
        // load leaves a flat panel.
        val surface = ThemeManager.palette(this).surface
        Glide.with(this).load(icon).centerCrop()
            .placeholder(android.graphics.drawable.ColorDrawable(surface))
            .fallback(android.graphics.drawable.ColorDrawable(surface))
            .error(android.graphics.drawable.ColorDrawable(surface))
            .into(ivPlaceholder)
        // The wallpaper prefers the app-wide background URL and falls back to the movie icon.
        PanelWallpaper.load(ivBg, DataHolder.appBackgroundUrl ?: icon, PanelWallpaper.original(ivBg))
        ivPlaceholder.visibility = View.VISIBLE
        ivPlayIcon.visibility = View.VISIBLE
        playerView.visibility = View.INVISIBLE
        player?.stop()
        fetchMovieDetails(streamId)
    }

    private fun openFullScreen() {
        if (currentStreamUrl.isBlank()) {
            Toast.makeText(this, tr(R.string.l10n_no_stream), Toast.LENGTH_SHORT).show(); return
        }
        // Starts playback first when there is no player or it is idle; one InlineFullscreen is
        // created and reused afterwards.
        if (player == null || player?.playbackState == Player.STATE_IDLE) startPreview()
        val fs = fullscreen ?: InlineFullscreen(this, playerView).also { fullscreen = it }
        fs.show()
    }

    private fun startPreview() {
        if (currentStreamUrl.isBlank()) return
        // If the stored position is at least MIN_RESUME_MS, the stream is loaded paused so the
        // resume dialog can decide; otherwise it plays at once.
        val ms = PlaybackProgressStore.getMs(this, PlaybackProgressStore.vodKey(currentStreamId))
        ivPlaceholder.visibility = View.GONE
        playerView.visibility = View.VISIBLE
        ensurePlayback().start(currentStreamUrl, play = ms < PlaybackProgressStore.MIN_RESUME_MS)
    }

    private fun fetchMovieDetails(streamId: Int) {
        // Cancels any earlier request before launching the new one on lifecycleScope.
        detailsJob?.cancel()
        detailsJob = lifecycleScope.launch {
            val info = try {
                withContext(Dispatchers.IO) {
                    val api = repository.getXtreamApi(currentDns)
                    val response = api.getVodInfo(currentUser, currentPass, vodId = streamId)
                    response.body()?.info
                }
            } catch (e: CancellationException) { throw e } catch (_: IOException) { null } catch (_: RuntimeException) { null }

            // The rating is replaced only by a non-blank value, keeping the intent's rating
            // otherwise.
            if (info != null && !info.rating.isNullOrBlank()) tvRating.text = info.rating
            tvSubtitle.text = tr(R.string.l10n_movie_meta, info?.releaseDate ?: tr(R.string.l10n_not_available))
            tvGenresList.text = info?.genre ?: tr(R.string.l10n_not_available)
            tvDirector.text = tr(R.string.l10n_director_format, info?.director ?: tr(R.string.l10n_not_available))
            tvCast.text = tr(R.string.l10n_cast_format, info?.cast ?: tr(R.string.l10n_not_available))
            tvSynopsis.text = tr(R.string.l10n_synopsis_format, info?.plot ?: tr(R.string.l10n_no_synopsis))
        }
    }

    /**
     * The layout manager is set even when data is not loaded, leaving an empty row with no
     * adapter; the filtering runs on the Default dispatcher.
     */
    private fun fetchSuggestedMovies() {
        val rv = findViewById<RecyclerView>(R.id.rv_suggested)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        if (!DataHolder.isDataLoaded()) return
        val allMovies = DataHolder.allMovies
        val allCats = DataHolder.vodCategories
        val currentCatId = currentCategoryId

        lifecycleScope.launch {
            val suggested = withContext(Dispatchers.Default) {
                val adultCatIds = allCats
                    .filter { CategoryNameUtils.isAdultCategoryName(it.categoryName) }
                    .map { it.categoryId }
                    .toHashSet()
                // Kids categories are matched by name, excluding any already flagged as adult.
                val kidsCatIds = allCats
                    .filter { cat ->
                        cat.categoryId !in adultCatIds &&
                            CategoryNameUtils.isKidsVodCategoryName(cat.categoryName)
                    }
                    .map { it.categoryId }
                    .toHashSet()

                // A kids category limits suggestions to kids categories. Otherwise any movie
                // outside adult categories qualifies unless its name contains one of the keywords,
                // ignoring case; a null name passes. At most 15 are kept after shuffling, fewer if
                // the pool is smaller.
                if (currentCatId in kidsCatIds) {
                    allMovies.filter { it.categoryId in kidsCatIds }.shuffled().take(15)
                } else {
                    val adultKeywords = listOf("Adulto", "Adults", "XXX", "Onlyfans", "Erotico")
                    allMovies.filter { movie ->
                        movie.categoryId !in adultCatIds && !adultKeywords.any { movie.name?.contains(it, ignoreCase = true) == true }
                    }.shuffled().take(15)
                }
            }
            // Runs back on lifecycleScope's main dispatcher, where views may be touched.
            rv.adapter = SuggestedAdapter(suggested)
        }
    }

    inner class SuggestedAdapter(private val list: List<VodStream>) : RecyclerView.Adapter<SuggestedAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_suggested_movie, parent, false)
            return VH(v)
        }
        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tv.text = item.name
            holder.tv.setTextColor(ThemeManager.palette(holder.itemView.context).foreground)
            Glide.with(holder.itemView.context).load(item.streamIcon).into(holder.iv)
            // Progress is saved while currentStreamId still names the outgoing movie; only then
            // are the current fields switched, the movie reloaded and added to history.
            holder.itemView.setOnClickListener {
                saveMovieProgressIfNeeded()
                currentStreamId = item.streamId
                currentIcon = item.streamIcon
                currentContainer = item.containerExtension ?: "mp4"
                currentCategoryId = item.categoryId ?: ""
                isFavorite = HistoryManager.isFavorite(this@MovieDetailsActivity, currentStreamId, ContentType.VOD)
                updateFavoriteUI()
                loadMovie(item.streamId, item.name, item.streamIcon, currentContainer, item.rating)
                HistoryManager.addToHistory(this@MovieDetailsActivity, HistoryItem(
                    id = currentStreamId, name = item.name, icon = currentIcon,
                    type = ContentType.VOD, container = currentContainer,
                    categoryId = currentCategoryId,
                ))
            }
        }
        override fun getItemCount(): Int = list.size
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val iv: ImageView = v.findViewById(R.id.iv_poster)
            val tv: TextView = v.findViewById(R.id.tv_name)
        }
    }

    override fun onPause() {
        // Progress is saved before release because the save reads the player's position; then
        // player and playback are cleared and the placeholder and play icon are shown again.
        fullscreen?.dismiss(); super.onPause(); player?.pause(); saveMovieProgressIfNeeded()
        playback?.release(); playback = null; player = null
        playerView.visibility = View.INVISIBLE; ivPlaceholder.visibility = View.VISIBLE; ivPlayIcon.visibility = View.VISIBLE
    }

    override fun onStop() { saveMovieProgressIfNeeded(); super.onStop() }

    /**
     * Skips ids of zero or below, a missing or idle player and durations that are not positive.
     * For example, position 600000 ms with duration 5400000 ms is passed to saveMs under the
     * movie's vodKey.
     */
    fun saveMovieProgressIfNeeded() {
        if (currentStreamId <= 0) return; val p = player ?: return
        if (p.playbackState != Player.STATE_IDLE && p.duration > 0L) PlaybackProgressStore.saveMs(this, PlaybackProgressStore.vodKey(currentStreamId), p.currentPosition, p.duration)
    }

    /**
     * Fullscreen is dismissed and progress saved before the playback is released.
     */
    override fun onDestroy() { fullscreen?.dismiss(); saveMovieProgressIfNeeded(); playback?.release(); super.onDestroy() }
}
