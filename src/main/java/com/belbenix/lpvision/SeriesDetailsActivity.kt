/*
 * Shows one series and plays its episodes in an inline player, remembering where each episode was
 * left. onCreate reads the stored server credentials and intent extras, then fetchSeriesInfo fills
 * episodesMap. episodesInPlaybackOrder flattens that map into one ordered list, which the
 * 20-episode chunks, the next-episode logic and the adapters all share. playEpisode builds the
 * stream URL and starts playback; the player listener offers a resume prompt when the stream is
 * ready, and when it ends it marks the episode watched and offers the next one. currentSeriesId,
 * currentEpisodeId and currentStreamUrl are shared by all of these, and the player is released in
 * onPause and rebuilt in onResume.
 */
package com.belbenix.lpvision

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SeriesDetailsActivity : LocalizedActivity() {
    private val repository = LpVisionApp.getInstance().repository

    private lateinit var playerView: PlayerView
    private lateinit var ivPlaceholder: ImageView
    private lateinit var ivPlayIcon: ImageView
    private lateinit var pbMiniLoading: ProgressBar
    private lateinit var ivBg: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvRating: TextView
    private lateinit var tvSubtitle: TextView
    lateinit var tvSeasonCount: TextView
    lateinit var tvGenresList: TextView
    lateinit var tvDirector: TextView
    lateinit var tvCast: TextView
    lateinit var tvSynopsis: TextView
    private lateinit var btnFavorite: TextView
    private lateinit var rvSeasons: RecyclerView
    lateinit var rvEpisodes: RecyclerView
    private lateinit var rvSuggested: RecyclerView

    private val nextPrompt by lazy { NextEpisodePrompt(this) }
    /**
     * Owned by playback and nulled with it in onPause; a null player is what makes onResume
     * rebuild the views and playback, so every use goes through a safe call.
     */
    private var player: ExoPlayer? = null
    private var playback: StreamPlayback? = null
    private var fullscreen: InlineFullscreen? = null
    private var isFavorite = false

    /**
     * Stays -1 when the intent has no SERIES_ID, and any value <= 0 makes progress saving and the
     * resume offer return early. Fetch callbacks copy it before the request and compare it
     * afterwards, so it also serves as a request token when a suggested series replaces the
     * current one.
     */
    var currentSeriesId = -1
    private var currentCategoryId: String? = null
    private var currentCover: String? = null
    /**
     * An empty currentStreamUrl or currentEpisodeId means no episode is loaded. openFullScreen,
     * the next-episode button and onResume check for this.
     */
    private var currentStreamUrl = ""
    private var currentEpisodeId = ""
    private var currentDns = ""; private var currentUser = ""; private var currentPass = ""
    var fullSynopsis = ""
    /**
     * Holds chunk labels such as "1-20" across all seasons. It holds raw season keys only when the
     * series has no episodes at all.
     */
    var seasons = mutableListOf<String>()
    var episodesMap: Map<String, List<Episode>> = emptyMap()

    // One resume confirmation per played episode; reset in playEpisode().
    private var resumePromptConsumedForMedia = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(PlaybackHeartbeat(::saveSeriesEpisodeProgress))
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_series_details)
        val prefs = getSharedPreferences("XTREAM_PREFS", MODE_PRIVATE)
        // Each credential falls back to "" when it is not stored. All three are passed unchanged
        // to the API and stream URL calls.
        currentDns = prefs.getString("DNS", "") ?: ""; currentUser = prefs.getString("USER", "") ?: ""; currentPass = prefs.getString("PASS", "") ?: ""
        // initUI must run first, because the favorite button, loadSeries and both fetches write
        // into the views it looks up.
        initUI(); currentSeriesId = intent.getIntExtra("SERIES_ID", -1); currentCategoryId = intent.getStringExtra("CATEGORY_ID"); val initialName = intent.getStringExtra("SERIES_NAME") ?: ""; currentCover = intent.getStringExtra("SERIES_COVER")
        isFavorite = HistoryManager.isFavorite(this, currentSeriesId, ContentType.SERIES); updateFavoriteUI(); loadSeries(initialName, currentCover); fetchSeriesInfo(); fetchSuggestedSeries()
        HistoryManager.addToHistory(this, HistoryItem(currentSeriesId, initialName, currentCover, ContentType.SERIES, categoryId = currentCategoryId))
    }

    private fun initUI() {
        playerView = findViewById(R.id.mini_player_view); ivPlaceholder = findViewById(R.id.iv_player_placeholder); ivPlayIcon = findViewById(R.id.iv_play_icon_center); pbMiniLoading = findViewById(R.id.pb_mini_loading); ivBg = findViewById(R.id.iv_bg_wallpaper); tvTitle = findViewById(R.id.tv_title); tvRating = findViewById(R.id.tv_rating); tvSubtitle = findViewById(R.id.tv_subtitle); tvSeasonCount = findViewById(R.id.tv_season_count); tvGenresList = findViewById(R.id.tv_genres_list); tvDirector = findViewById(R.id.tv_director); tvCast = findViewById(R.id.tv_cast); tvSynopsis = findViewById(R.id.tv_synopsis); btnFavorite = findViewById(R.id.btn_favorite); rvSeasons = findViewById(R.id.rv_seasons); rvEpisodes = findViewById(R.id.rv_episodes); rvSuggested = findViewById(R.id.rv_suggested)
        rvSeasons.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false); rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false); rvSuggested.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        DetailsPlaybackTouch.attach(this) { openFullScreen() }; findViewById<View>(R.id.btn_full_screen).setOnClickListener { openFullScreen() }; findViewById<View>(R.id.btn_next_episode).setOnClickListener { playNextEpisode() }
        // SynopsisFullActivity reads the title under the translated l10n_title key.
        tvSynopsis.setOnClickListener { startActivity(Intent(this, SynopsisFullActivity::class.java).putExtra(tr(R.string.l10n_title), tvTitle.text.toString()).putExtra("SYNOPSIS", fullSynopsis).putExtra("META", tvSubtitle.text.toString())) }
        btnFavorite.setOnClickListener { isFavorite = !isFavorite; updateFavoriteUI(); HistoryManager.toggleFavorite(this, HistoryItem(currentSeriesId, tvTitle.text.toString(), currentCover, ContentType.SERIES, categoryId = currentCategoryId)); Toast.makeText(this, if (isFavorite) tr(R.string.l10n_added_list) else tr(R.string.l10n_removed_list), Toast.LENGTH_SHORT).show() }
        // The callback shows or hides the small spinner. player is read from playback right after,
        // and both may be null, which is why later code uses safe calls.
        playback = StreamPlayback(this, playerView) { loading -> pbMiniLoading.visibility = if (loading) View.VISIBLE else View.GONE }; player = playback?.player
        player?.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                ivPlayIcon.visibility = if (isPlaying) View.GONE else View.VISIBLE
            }

            override fun onPlaybackStateChanged(state: Int) {
                pbMiniLoading.visibility =
                    if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                // STATE_READY can fire again after each seek or rebuffer.
                // resumePromptConsumedForMedia limits the resume dialog to one showing per
                // episode.
                if (state == Player.STATE_READY) {
                    maybeOfferResumeForCurrentEpisode()
                }
                // Only a finished stream with a known episode goes on to mark progress. Every
                // other state change stops here.
                if (state != Player.STATE_ENDED || currentEpisodeId.isEmpty()) return

                val key = PlaybackProgressStore.seriesEpisodeKey(
                    currentSeriesId,
                    currentEpisodeId
                )
                // Uses the player's duration, or 0 if the player is already gone, as the watched
                // length.
                PlaybackProgressStore.markWatched(this@SeriesDetailsActivity, key, player?.duration ?: 0L)
                val ordered = episodesInPlaybackOrder()
                val index = ordered.indexOfFirst { it.id == currentEpisodeId }
                // An unknown current id gives index -1 and no next episode. The last episode gets
                // null from getOrNull. Example: ids [a, b, c] with c playing gives index 2 and
                // getOrNull(3) = null, so queueNext gets null and no prompt appears.
                val next = if (index in ordered.indices) ordered.getOrNull(index + 1) else null
                PlaybackProgressStore.queueNext(this@SeriesDetailsActivity, currentSeriesId, next?.id)
                // Rebinds the visible episodes so the new ✓ mark shows.
                rvEpisodes.adapter?.notifyDataSetChanged()
                // The prompt is shown only while the activity is in the foreground. A stream that
                // ends in the background just records progress.
                if (next != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    nextPrompt.show { playEpisode(next) }
                }
            }
        })
    }

    private fun maybeOfferResumeForCurrentEpisode() {
        // The flag is set before the dialog is shown, so the READY states caused by the seek below
        // cannot open the dialog again.
        if (resumePromptConsumedForMedia) return
        if (currentSeriesId <= 0 || currentEpisodeId.isEmpty()) return
        val key = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        val saved = PlaybackProgressStore.getMs(this, key)
        // Uses the same threshold as hasSavedProgress in playEpisode. Below it, playEpisode has
        // already started the stream playing, so no dialog is needed.
        if (saved < PlaybackProgressStore.MIN_RESUME_MS) return
        resumePromptConsumedForMedia = true
        showResumePlaybackDialog(
            saved,
            {
                // Resume: jumps to the saved millisecond position, starts playback and uncovers
                // the player.
                player?.seekTo(saved)
                player?.playWhenReady = true
                player?.play()
                ivPlaceholder.visibility = View.GONE
            },
            {
                // Start over: clears the stored position first, so a later load of this episode
                // will not offer to resume.
                PlaybackProgressStore.clear(this, key)
                player?.seekTo(0)
                player?.playWhenReady = true
                player?.play()
                ivPlaceholder.visibility = View.GONE
            }
        )
    }

    /**
     * Seasons are sorted by numeric value, with non-numeric keys counted as 0. Keys "10", "2" and
     * "Specials" come out as Specials, 2, 10, where a plain string sort would put "10" before "2".
     * Within a season, episodes sort by episodeNum (null as 0) and then by id.
     */
    fun episodesInPlaybackOrder(): List<Episode> {
        return episodesMap.keys
            .sortedBy { it.toIntOrNull() ?: 0 }
            .flatMap { season ->
                episodesMap[season].orEmpty().sortedWith(
                    compareBy<Episode> { it.episodeNum ?: 0 }
                        .thenBy { it.id ?: "" }
                )
            }
    }

    private fun episodeRefsForPlayer(): List<SeriesEpisodeRef> =
        episodesInPlaybackOrder().mapNotNull { episode ->
            val id = episode.id?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            SeriesEpisodeRef(id, episode.containerExtension?.trim().orEmpty().ifEmpty { "mp4" })
        }

    /**
     * Hidden when nothing is playing, when the current id is not in the list, or when it is the
     * last one. Example: 30 episodes with the current one at index 29 gives 29 < lastIndex 29,
     * which is false, so the button is hidden.
     */
    fun updateNextEpisodeButtonVisibility() {
        val btn = findViewById<View>(R.id.btn_next_episode)
        if (currentStreamUrl.isEmpty() || currentEpisodeId.isEmpty()) {
            btn.visibility = View.GONE
            return
        }

        val ordered = episodesInPlaybackOrder()
        val index = ordered.indexOfFirst { it.id == currentEpisodeId }
        val hasNext = index >= 0 && index < ordered.lastIndex
        btn.visibility = if (hasNext) View.VISIBLE else View.GONE
    }

    /**
     * Uses the same index test as the button, so a tap on a visible button always finds a next
     * episode. Otherwise it shows a toast.
     */
    fun playNextEpisode() {
        val ordered = episodesInPlaybackOrder()
        val index = ordered.indexOfFirst { it.id == currentEpisodeId }
        if (index >= 0 && index < ordered.lastIndex) {
            playEpisode(ordered[index + 1])
            rvEpisodes.adapter?.notifyDataSetChanged()
        } else {
            Toast.makeText(this, tr(R.string.l10n_no_next_episode), Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * The name test is a case-insensitive substring match, so "xxx stories" matches. If it fails,
     * the category id is looked up in DataHolder.seriesCategories, and an id not found there
     * counts as not adult.
     */
    private fun isAdultContent(name: String, categoryId: String?): Boolean {
        val forbidden = listOf("Adulto", "Adults", "XXX", "Onlyfans", "Erotico")
        // Check the name
        if (forbidden.any { name.contains(it, true) }) return true
        
        // Check the category name
        if (categoryId != null) {
            val category = DataHolder.seriesCategories.find { it.categoryId == categoryId }
            return category != null && CategoryNameUtils.isAdultCategoryName(category.categoryName)
        }
        
        return false
    }

    private fun updateFavoriteUI() { btnFavorite.setCompoundDrawablesWithIntrinsicBounds(if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off, 0, 0, 0) }
    /**
     * The wallpaper prefers the app-wide background over the cover. The placeholder and play icon
     * stay up until playEpisode hides them.
     */
    private fun loadSeries(name: String?, cover: String?) { tvTitle.text = name; Glide.with(this).load(cover).centerCrop().into(ivPlaceholder); PanelWallpaper.load(ivBg, DataHolder.appBackgroundUrl ?: cover, PanelWallpaper.original(ivBg)); ivPlaceholder.visibility = View.VISIBLE; ivPlayIcon.visibility = View.VISIBLE }

    private fun fetchSeriesInfo() {
        // Captured so the callback can tell whether it still belongs to the series on screen.
        val requestedSeries = currentSeriesId
        repository.getXtreamApi(currentDns).getSeriesInfo(currentUser, currentPass, "get_series_info", currentSeriesId).enqueue(object : Callback<SeriesInfoResponse> {
            override fun onResponse(call: Call<SeriesInfoResponse>, response: Response<SeriesInfoResponse>) {
                // Drops responses for a series that has since been replaced by a suggestion tap,
                // or that arrive while the activity is finishing or destroyed.
                if (requestedSeries != currentSeriesId || isFinishing || isDestroyed) return
                // Missing fields fall back to localized placeholders. Chunks cover the whole
                // ordered list, so 45 episodes give "1-20", "21-40", "41-45". The count shows the
                // number of season keys and total episodes. The episode to continue comes from the
                // intent or the store. Index 47 selects chunk 47 / 20 = 2 and scrolls to row 47 %
                // 20 = 7. CONTINUE_PLAYBACK is removed before playing, so a later fetch does not
                // start it again.
                if (response.isSuccessful) { val info = response.body()?.info; tvRating.text = info?.rating ?: "0.0"; tvSubtitle.text = tr(R.string.l10n_series_meta, info?.releaseDate ?: tr(R.string.l10n_not_available)); tvGenresList.text = info?.genre ?: tr(R.string.l10n_not_available); tvDirector.text = tr(R.string.l10n_director_format, info?.director ?: tr(R.string.l10n_not_available)); tvCast.text = tr(R.string.l10n_cast_format, info?.cast ?: tr(R.string.l10n_not_available)); fullSynopsis = info?.plot ?: tr(R.string.l10n_no_synopsis); tvSynopsis.text = tr(R.string.l10n_synopsis_format, fullSynopsis); episodesMap = response.body()?.episodes ?: emptyMap(); seasons.clear(); val allEpisodes = episodesInPlaybackOrder(); if (allEpisodes.isNotEmpty()) { for (i in allEpisodes.indices step 20) seasons.add("${i + 1}-${minOf(i + 20, allEpisodes.size)}") } else seasons = episodesMap.keys.sortedBy { it.toIntOrNull() ?: 0 }.toMutableList(); tvSeasonCount.text = "S" + episodesMap.size + " - E" + allEpisodes.size; updateSeasonsAdapter(); if (seasons.isNotEmpty()) updateEpisodesAdapter(seasons[0]); updateNextEpisodeButtonVisibility(); val target = intent.getStringExtra("CONTINUE_EPISODE_ID") ?: PlaybackProgressStore.continueEpisode(this@SeriesDetailsActivity, currentSeriesId); val index = allEpisodes.indexOfFirst { it.id == target }; if (index >= 0) { seasons.getOrNull(index / 20)?.let { updateEpisodesAdapter(it); (rvSeasons.adapter as SeasonsAdapter).selectedPos = index / 20 }; rvEpisodes.scrollToPosition(index % 20); if (intent.getBooleanExtra("CONTINUE_PLAYBACK", false)) { intent.removeExtra("CONTINUE_PLAYBACK"); playEpisode(allEpisodes[index]) } } }
            }
            override fun onFailure(call: Call<SeriesInfoResponse>, t: Throwable) {}
        })
    }

    /**
     * Tapping a chunk label rebuilds the episode row for that range.
     */
    fun updateSeasonsAdapter() { rvSeasons.adapter = SeasonsAdapter(seasons) { range -> updateEpisodesAdapter(range) } }
    /**
     * A label with "-" is read as a 1-based inclusive range: "21-40" with 35 episodes becomes
     * subList(20, 35), clamped to the list size. Any other label is looked up as a season key. ""
     * matches no key, so the row is emptied, which the suggestion tap relies on.
     */
    fun updateEpisodesAdapter(range: String) { val allEpisodes = episodesInPlaybackOrder(); val filtered = if (range.contains("-")) { val (s, e) = range.split("-").map { it.toInt() }; allEpisodes.subList((s - 1).coerceIn(0, allEpisodes.size), e.coerceIn(0, allEpisodes.size)) } else episodesMap[range] ?: emptyList(); rvEpisodes.adapter = EpisodesAdapter(filtered) { episode -> playEpisode(episode) } }

    fun playEpisode(episode: Episode) {
        // Saves the previous episode's position before currentEpisodeId changes; after the change
        // the save would go under the new episode's key.
        saveSeriesEpisodeProgress()
        nextPrompt.dismiss()
        // Re-arms the resume offer for the new episode.
        resumePromptConsumedForMedia = false
        currentEpisodeId = episode.id ?: ""
        PlaybackProgressStore.track(
            this,
            HistoryItem(
                currentSeriesId,
                tvTitle.text.toString(),
                currentCover,
                ContentType.SERIES,
                categoryId = currentCategoryId
            )
        )
        PlaybackProgressStore.rememberEpisode(this, currentSeriesId, currentEpisodeId)
        val input = StreamUrls.build(
            currentDns,
            "series",
            currentUser,
            currentPass,
            currentEpisodeId,
            episode.containerExtension ?: "mp4"
        )

        val progressKey = PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)
        val hasSavedProgress =
            PlaybackProgressStore.getMs(this, progressKey) >= PlaybackProgressStore.MIN_RESUME_MS

        // Without saved progress playback starts right away. With saved progress the
        // stream loads paused and the resume dialog decides where to continue.
        currentStreamUrl = input
        playback?.start(input, play = !hasSavedProgress)
        // With saved progress the cover stays over the paused player until the resume dialog picks
        // a position.
        ivPlaceholder.visibility = if (hasSavedProgress) View.VISIBLE else View.GONE
        updateNextEpisodeButtonVisibility()
        rvEpisodes.adapter?.notifyDataSetChanged()
    }

    private fun togglePlayback() { player?.let { if (it.isPlaying) it.pause() else it.play() } }
    /**
     * Needs a loaded episode. The InlineFullscreen is created on first use and then reused, with
     * its next action wired to playNextEpisode.
     */
    private fun openFullScreen(){ if(currentStreamUrl.isEmpty()||currentEpisodeId.isEmpty()){Toast.makeText(this,tr(R.string.l10n_select_episode),Toast.LENGTH_SHORT).show();return}; (fullscreen?:InlineFullscreen(this,playerView).also{fullscreen=it}).show(onNext = ::playNextEpisode) }
    /**
     * If the current category is an anime one, suggestions stay within the anime categories.
     * Otherwise adult titles are filtered out. It loads the current category, or "0" when there is
     * none, then picks 15 at random. The result is applied on the UI thread only if the series has
     * not changed meanwhile.
     */
    private fun fetchSuggestedSeries() { val requestedSeries = currentSeriesId; repository.loadSeriesCategories(currentDns, currentUser, currentPass) { cats -> val animeCatIds = CategoryNameUtils.animeSeriesCategoryIds(cats); val isAnime = currentCategoryId != null && animeCatIds.contains(currentCategoryId); repository.loadSeries(currentDns, currentUser, currentPass, currentCategoryId ?: "0") { allSeries -> val suggested = if (isAnime) allSeries.filter { it.categoryId?.let(animeCatIds::contains) == true } else allSeries.filter { !isAdultContent(it.name ?: "", it.categoryId) }; val filtered = suggested.shuffled().take(15); runOnUiThread { if (requestedSeries == currentSeriesId) rvSuggested.adapter = SuggestedSeriesAdapter(filtered) } } } }

    /**
     * The dialogs close first. Progress is saved while the player still exists, because saving
     * reads its position. Clearing both references afterwards is what tells onResume to rebuild.
     */
    override fun onPause(){ nextPrompt.dismiss(); fullscreen?.dismiss(); super.onPause(); player?.pause(); saveSeriesEpisodeProgress(); playback?.release(); playback=null; player=null }
    /**
     * initUI looks up the views again and creates a new StreamPlayback and listener. The reference
     * is null after onPause or, after onCreate, if StreamPlayback left it null. An episode that was
     * loaded is loaded again, paused at its saved position.
     */
    override fun onResume() { super.onResume(); if (player == null) { initUI(); if (currentStreamUrl.isNotEmpty()) playback?.start(currentStreamUrl, PlaybackProgressStore.getMs(this, PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, currentEpisodeId)), play = false) } }
    /**
     * After onPause has cleared player, this call stops at the player check. It can write progress
     * only while a player is held.
     */
    override fun onStop() { saveSeriesEpisodeProgress(); super.onStop() }

    fun saveSeriesEpisodeProgress() {

        // Each step returns early instead of writing. Nothing is stored without a series and an
        // episode.
        if (currentSeriesId <= 0 || currentEpisodeId.isEmpty()) return

        val current = player ?: return

        // Idle and ended players are skipped, because an ended episode is recorded by markWatched.
        // An unknown duration, which ExoPlayer reports as a negative value, is skipped too.
        if (
            current.playbackState == Player.STATE_IDLE ||
            current.playbackState == Player.STATE_ENDED ||
            current.duration <= 0
        ) return

        PlaybackProgressStore.saveMs(
            this,
            PlaybackProgressStore.seriesEpisodeKey(
                currentSeriesId,
                currentEpisodeId
            ),
            current.currentPosition,
            current.duration
        )
    }

    /**
     * Saves progress once more, then releases whatever playback is still held.
     */
    override fun onDestroy() { fullscreen?.dismiss(); saveSeriesEpisodeProgress(); playback?.release(); super.onDestroy() }

    /**
     * Tapping a suggestion replaces the series in place. The old position is saved while the old
     * ids still hold. The ids, URL, episodes and chunks are cleared, and "" empties the episode
     * row. The player is stopped, and then the same load, fetch and history steps as onCreate run
     * for the new series.
     */
    inner class SuggestedSeriesAdapter(private val list: List<SeriesStream>) : RecyclerView.Adapter<SuggestedSeriesAdapter.VH>() { inner class VH(v: View) : RecyclerView.ViewHolder(v) { val iv: ImageView = v.findViewById(R.id.iv_poster); val tv: TextView = v.findViewById(R.id.tv_name) }; override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_suggested_movie, p, false)); override fun onBindViewHolder(h: VH, i: Int) { val item = list[i]; h.tv.text = item.name; h.tv.setTextColor(ThemeManager.palette(h.itemView.context).foreground); Glide.with(h.itemView.context).load(item.cover).into(h.iv); h.itemView.setOnClickListener { saveSeriesEpisodeProgress(); nextPrompt.dismiss(); currentSeriesId = item.seriesId; currentCategoryId = item.categoryId; currentCover = item.cover; currentEpisodeId = ""; currentStreamUrl = ""; episodesMap = emptyMap(); seasons.clear(); updateSeasonsAdapter(); updateEpisodesAdapter(""); player?.stop(); player?.clearMediaItems(); ivPlaceholder.visibility = View.VISIBLE; ivPlayIcon.visibility = View.VISIBLE; findViewById<View>(R.id.btn_next_episode).visibility = View.GONE; isFavorite = HistoryManager.isFavorite(this@SeriesDetailsActivity, currentSeriesId, ContentType.SERIES) ; updateFavoriteUI(); loadSeries(item.name, item.cover); fetchSeriesInfo(); fetchSuggestedSeries(); HistoryManager.addToHistory(this@SeriesDetailsActivity, HistoryItem(currentSeriesId, item.name, currentCover, ContentType.SERIES, categoryId = currentCategoryId)) } }; override fun getItemCount() = list.size }
    /**
     * selectedPos starts at 0 to match the first chunk that fetchSeriesInfo loads; it moves to the
     * chunk of an episode to continue.
     */
    inner class SeasonsAdapter(private val list: List<String>, val onClick: (String) -> Unit) : RecyclerView.Adapter<SeasonsAdapter.VH>() { var selectedPos = 0; inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v.findViewById(R.id.tv_season_name) }; override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_season, p, false)); override fun onBindViewHolder(h: VH, i: Int) { h.tv.text = list[i]; h.tv.setTextColor(if (selectedPos == i) ThemeManager.palette(h.itemView.context).accent else ThemeManager.palette(h.itemView.context).foreground); h.itemView.setOnClickListener { val old = selectedPos; selectedPos = h.adapterPosition; notifyItemChanged(old); notifyItemChanged(selectedPos); onClick(list[i]) } }; override fun getItemCount() = list.size }
    inner class EpisodesAdapter(private val list: List<Episode>, val onClick: (Episode) -> Unit) : RecyclerView.Adapter<EpisodesAdapter.VH>() { inner class VH(v: View) : RecyclerView.ViewHolder(v) { val tv: TextView = v.findViewById(R.id.tv_episode_num); val btn: View = v.findViewById(R.id.layout_episode_item) }; override fun onCreateViewHolder(p: ViewGroup, t: Int) = VH(LayoutInflater.from(p.context).inflate(R.layout.item_episode, p, false)); override fun onBindViewHolder(h: VH, i: Int) { val ep = list[i]
                // An episode with a null id is never shown as watched.
                val watched = ep.id?.let { PlaybackProgressStore.watched(this@SeriesDetailsActivity, PlaybackProgressStore.seriesEpisodeKey(currentSeriesId, it)) } == true
                // Without an episodeNum, the label falls back to the row's 1-based position within
                // the current chunk, not within the series.
                h.tv.text = (ep.episodeNum ?: (i + 1)).toString() + if (watched) " ✓" else ""
                h.btn.contentDescription = (ep.episodeNum ?: (i + 1)).toString() + if (watched) " · " + tr(R.string.l10n_cw_watched) else ""
                // The playing episode gets the accent shape, with a 6dp corner converted to
                // pixels. A tap plays the episode and rebinds every row so the highlight moves.
                val p=ThemeManager.palette(h.itemView.context); h.btn.background=ThemeManager.shape(if(ep.id==currentEpisodeId) p.accent else p.surface,6*resources.displayMetrics.density); h.btn.foreground=ThemeManager.selector(h.itemView.context,true); h.tv.setTextColor(if(ep.id==currentEpisodeId) p.onAccent else p.foreground); h.btn.setOnClickListener { onClick(ep); notifyDataSetChanged() } }; override fun getItemCount() = list.size }
}
