/*
 * Plays one video stream in full screen and keeps a per-title position in PlaybackProgressStore,
 * keyed by VOD id or by series plus episode id. onCreate reads the server credentials from
 * preferences and the extras from the intent, then picks the key and the resume point and builds
 * the player through StreamPlayback. When a stored position of at least MIN_RESUME_MS exists and
 * the intent has not confirmed resuming, the stream opens paused at zero and a resume dialog
 * appears on the first READY state. For series, a JSON episode list drives a next-episode button
 * and an end-of-stream prompt, and both switch streams in place through playEpisodeAtIndex.
 */
package com.belbenix.lpvision

import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.max

class PlayerActivity : LocalizedActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var loading: ProgressBar
    private lateinit var btnNextEpisode: Button

    private var player: ExoPlayer? = null
    private var playback: StreamPlayback? = null
    private var progressKey: String? = null
    private var dns: String = ""
    private var user: String = ""
    private var pass: String = ""
    /**
     * The ordered list decoded from EXTRA_SERIES_EPISODES_JSON; an episode's position in it
     * defines the next one, and it stays empty when the extra is missing or blank.
     */
    private var seriesEpisodeRefs: List<SeriesEpisodeRef> = emptyList()
    private var currentEpisodeId: String? = null
    /**
     * -1 when no series id is passed; any value ≤ 0 disables the next-episode button, the end
     * prompt and series progress keys.
     */
    private var seriesIdForProgress: Int = -1

    /**
     * Nur für Filme/Serien: Ist [waitForResumeDialog] gesetzt, startet die Wiedergabe erst nach Dialog
     * „Fortsetzen?“ (sofern Position ≥ 10 s).
     */
    private var pendingResumeMs: Long = 0L
    private var waitForResumeDialog: Boolean = false
    /**
     * Cleared as soon as the dialog is shown, so a later READY state, such as one after a seek,
     * does not open it again.
     */
    private var resumeDialogScheduled: Boolean = false
    /**
     * Set together with the two flags above; while true, onResume does not start playback before
     * the user answers the dialog.
     */
    private var suppressResumePlay: Boolean = false

    private val nextPrompt by lazy {
        NextEpisodePrompt(this)
    }

    companion object {
        const val EXTRA_VIDEO_URL = "VIDEO_URL"
        const val EXTRA_START_POSITION = "START_POSITION"
        const val EXTRA_VOD_STREAM_ID = "VOD_STREAM_ID"
        const val EXTRA_RESUME_CONFIRMED = "RESUME_CONFIRMED"
        const val EXTRA_SERIES_ID = "SERIES_ID"
        const val EXTRA_EPISODE_ID = "EPISODE_ID"
        const val EXTRA_SERIES_EPISODES_JSON = "SERIES_EPISODES_JSON"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The heartbeat callback can fire before the player exists, so saveCurrentProgress returns
        // early while player is null.
        lifecycle.addObserver(PlaybackHeartbeat { saveCurrentProgress() })
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.player_view)
        loading = findViewById(R.id.loading)
        btnNextEpisode = findViewById(R.id.btn_next_episode)

        val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL) ?: ""
        // Trailing slashes are stripped here and again in saveCurrentProgress, so the two values
        // compare equal.
        dns = (prefs.getString("DNS", "") ?: "").trimEnd('/')
        user = prefs.getString("USER", "") ?: ""
        pass = prefs.getString("PASS", "") ?: ""

        val intentStartPosition = intent.getLongExtra(EXTRA_START_POSITION, 0L)
        val vodId = intent.getIntExtra(EXTRA_VOD_STREAM_ID, -1)
        seriesIdForProgress = intent.getIntExtra(EXTRA_SERIES_ID, -1)
        currentEpisodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
        val episodesJson = intent.getStringExtra(EXTRA_SERIES_EPISODES_JSON)
        if (!episodesJson.isNullOrBlank()) {
            val type = object : TypeToken<List<SeriesEpisodeRef>>() {}.type
            // Falls back to an empty list when Gson returns null, as it does for a JSON null
            // literal.
            seriesEpisodeRefs = Gson().fromJson<List<SeriesEpisodeRef>>(episodesJson, type) ?: emptyList()
        }

        // A positive VOD id wins; a series key needs both a positive series id and a non-blank
        // episode id; otherwise the key is null and nothing is restored or saved.
        progressKey = when {
            vodId > 0 -> PlaybackProgressStore.vodKey(vodId)
            seriesIdForProgress > 0 && !currentEpisodeId.isNullOrBlank() ->
                PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, currentEpisodeId!!)
            else -> null
        }

        val stored = progressKey?.let { PlaybackProgressStore.getMs(this, it) } ?: 0L
        // Größere der gespeicherten und der übergebenen Position.
        val resumePositionMs = max(stored, intentStartPosition)
        // Example: stored 125000 ms, intent 0, no confirmation extra; max gives 125000, and the
        // dialog is needed if 125000 ≥ MIN_RESUME_MS.
        val needResumeDialog =
            progressKey != null &&
                resumePositionMs >= PlaybackProgressStore.MIN_RESUME_MS &&
                !intent.getBooleanExtra(EXTRA_RESUME_CONFIRMED, false)

        waitForResumeDialog = needResumeDialog
        resumeDialogScheduled = needResumeDialog
        pendingResumeMs = if (needResumeDialog) resumePositionMs else 0L
        suppressResumePlay = needResumeDialog

        // With the dialog pending, the stream opens at 0 and the seek happens only in onContinue;
        // otherwise it starts directly at the resume point, even one below the threshold.
        val seekAtStartMs = when {
            needResumeDialog -> 0L
            else -> resumePositionMs.coerceAtLeast(0L)
        }

        setupNextEpisodeButton()
        initializePlayer(videoUrl, seekAtStartMs, needResumeDialog)
    }

    private fun setupNextEpisodeButton() {
        // Needs at least two episodes and a series id.
        if (seriesEpisodeRefs.size < 2 || seriesIdForProgress <= 0) {
            btnNextEpisode.isVisible = false
            return
        }
        val idx = indexOfCurrentEpisode()
        // Hidden when the current episode is not in the list or is the last one; the click handler
        // captures idx, so this method is run again after every switch to refresh it.
        if (idx < 0 || idx >= seriesEpisodeRefs.lastIndex) {
            btnNextEpisode.isVisible = false
            return
        }
        btnNextEpisode.isVisible = true
        btnNextEpisode.setOnClickListener {
            playEpisodeAtIndex(idx + 1)
        }
    }

    private fun indexOfCurrentEpisode(): Int {
        // Returns -1 when there is no current episode id or no entry with that exact id.
        val id = currentEpisodeId ?: return -1
        return seriesEpisodeRefs.indexOfFirst { it.id == id }
    }

    private fun playEpisodeAtIndex(index: Int) {
        if (index !in seriesEpisodeRefs.indices) return
        // Saves under the old episode's key before progressKey is replaced below; otherwise the
        // old position would be written under the new key.
        saveCurrentProgress()
        suppressResumePlay = false
        val next = seriesEpisodeRefs[index]
        currentEpisodeId = next.id
        PlaybackProgressStore.rememberEpisode(this, seriesIdForProgress, next.id)
        progressKey = PlaybackProgressStore.seriesEpisodeKey(seriesIdForProgress, next.id)
        val streamUrl = StreamUrls.build(
            dns,
            "series",
            user,
            pass,
            next.id,
            next.ext
        )
        val savedResumeMs = PlaybackProgressStore.getMs(this, progressKey!!)
        val resumeThis = savedResumeMs >= PlaybackProgressStore.MIN_RESUME_MS
        // In-place switches never show the resume dialog; a stored position of at least
        // MIN_RESUME_MS is resumed directly.
        waitForResumeDialog = false
        resumeDialogScheduled = false

        // Nothing happens when player is null; in both branches the seek and playWhenReady are
        // applied after start, so playback always begins.
        player?.let { p ->
            playback?.start(streamUrl, if (resumeThis) savedResumeMs else 0L)
            if (resumeThis) {
                p.seekTo(savedResumeMs)
                p.playWhenReady = true
            } else {
                p.seekTo(0)
                p.playWhenReady = true
            }
        }
        setupNextEpisodeButton()
    }

    /**
     * @param pauseUntilResumeChoice If true, wait until the “continue where you left off” dialog is answered.
     */
    private fun initializePlayer(url: String, startPositionMs: Long, pauseUntilResumeChoice: Boolean) {
        // The callback toggles the loading spinner.
        playback = StreamPlayback(this, playerView) { loading.isVisible = it }
        player = playback!!.player
        val p = player!!
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // For series, the following episode id is queued, or null after the last one;
                // nextIdx > 0 excludes idx = -1, and the prompt is shown only while the activity
                // is resumed.
                if (state == Player.STATE_ENDED) {
                    progressKey?.let { PlaybackProgressStore.markWatched(this@PlayerActivity, it, player?.duration ?: 0L) }
                    val idx = indexOfCurrentEpisode()
                    val nextIdx = idx + 1
                    if (seriesIdForProgress > 0) {
                        PlaybackProgressStore.queueNext(this@PlayerActivity, seriesIdForProgress, seriesEpisodeRefs.getOrNull(nextIdx)?.id)
                        if (nextIdx > 0 && nextIdx in seriesEpisodeRefs.indices && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            nextPrompt.show { playEpisodeAtIndex(nextIdx) }
                        }
                    }
                }

                // Runs at most once per dialog, because resumeDialogScheduled is cleared before
                // the dialog is shown.
                if (state == Player.STATE_READY && resumeDialogScheduled && waitForResumeDialog &&
                    pendingResumeMs >= PlaybackProgressStore.MIN_RESUME_MS
                ) {
                    resumeDialogScheduled = false
                    val ms = pendingResumeMs
                    val key = progressKey
                    showResumePlaybackDialog(
                        ms,
                        onContinue = {
                            suppressResumePlay = false
                            player?.seekTo(ms)
                            player?.play()
                        },
                        onFromStart = {
                            suppressResumePlay = false
                            if (key != null) {
                                // Starting from the beginning deletes the stored position for this
                                // title.
                                PlaybackProgressStore.clear(this@PlayerActivity, key)
                            }
                            player?.seekTo(0L)
                            player?.play()
                        }
                    )
                    waitForResumeDialog = false
                }
            }
        })

        // With play false, the player stays paused at 0 until the dialog is answered.
        playback!!.start(url, startPositionMs, play = !pauseUntilResumeChoice)
    }

    private fun saveCurrentProgress() {
        val p = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
        // Skips saving when the DNS or user now in preferences differ from those read in onCreate.
        if ((p.getString("DNS", "") ?: "").trimEnd('/') != dns || p.getString("USER", "") != user) return
        val exo = player ?: return
        // IDLE and ENDED are skipped, so an ended stream does not overwrite the markWatched
        // result; a duration ≤ 0 means it is not yet known.
        if (exo.playbackState == Player.STATE_IDLE || exo.playbackState == Player.STATE_ENDED) return
        if (exo.duration <= 0) return
        val key = progressKey ?: return
        PlaybackProgressStore.saveMs(this, key, exo.currentPosition, exo.duration)
    }

    override fun onStop() {
        saveCurrentProgress()
        super.onStop()
    }

    override fun onDestroy() {
        saveCurrentProgress()
        playback?.release()
        // Nulled after release, so later saves and the heartbeat return early.
        player = null
        super.onDestroy()
    }

    override fun onPause() {
        // The prompt is dismissed first, then the player is paused before its position is saved.
        nextPrompt.dismiss()
        super.onPause()
        player?.pause()
        saveCurrentProgress()
    }

    override fun onResume() {
        super.onResume()
        // Playback is not restarted while the resume dialog is still unanswered.
        if (!suppressResumePlay) {
            player?.play()
        }
    }
}
