package com.belbenix.lpvision

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows a screen's own player over everything in a full-screen dialog and puts it back where it
 * was on back or dismiss(), so the stream plays on without a restart.
 */
class InlineFullscreen(private val activity: Activity, private val playerView: PlayerView) {
    /** What the live full screen needs from its host to zap, browse and search channels. */
    class LiveControls(
        val categories: List<Category>,
        val channelsFor: (Category) -> List<LiveStream>,
        val current: () -> LiveStream?,
        val onZap: (LiveStream) -> Unit,
        /** Gets each remote key (its code) with the full screen's own action for it, to run. */
        val onDpad: (Int, () -> Unit) -> Unit,
        val search: () -> Unit
    )

    private val ui = ScreenUi(activity)
    private var dialog: Dialog? = null
    private var restore: (() -> Unit)? = null
    private var live: LiveControls? = null
    private var transport: LivePlayerControls? = null
    private var overlay: View? = null
    /** The category whose channels previous/next step through. */
    private var browsing: Category? = null

    /** Movies and series: the player's own controls, plus a next-episode button when given. */
    fun show(onNext: (() -> Unit)? = null) {
        val stage = open() ?: return
        playerView.useController = true
        onNext?.let { next ->
            stage.addView(ui.text(tr(R.string.l10n_next_episode), 14f, false, Color.WHITE).apply {
                gravity = Gravity.CENTER
                isFocusable = true
                background = ThemeManager.shape(0xC0111B30.toInt(), ui.dp(10))
                foreground = RemoteFocus.outline(activity)
                setPadding(ui.dp(14), 0, ui.dp(14), 0)
                setOnClickListener { next() }
            }, FrameLayout.LayoutParams(-2, ui.dp(40), Gravity.TOP or Gravity.END).apply { setMargins(0, ui.dp(18), ui.dp(18), 0) })
        }
    }

    /** Live TV: the live controls over the picture, with zapping and a channel list. */
    fun show(controls: LiveControls) {
        val stage = open() ?: return
        live = controls
        playerView.useController = false
        val current = controls.current()?.streamId
        browsing = controls.categories.firstOrNull { category -> controls.channelsFor(category).any { it.streamId == current } }
            ?: controls.categories.firstOrNull()
        val transport = LivePlayerControls(activity, stage, playerView, { dialog?.window }, controls.current,
            { channels().indexOfFirst { it.streamId == controls.current()?.streamId } + 1 },
            ::zap, { browse(stage) }, controls.search, ::dismiss)
        this.transport = transport
        // The picture takes no touches without its controller, so a tap lands on the stage.
        stage.setOnClickListener { transport.show() }
        dialog?.setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val listing = overlay?.visibility == View.VISIBLE
            when {
                // Back closes the channel list or the controls before it leaves the full screen.
                code == KeyEvent.KEYCODE_BACK && listing -> { overlay?.visibility = View.GONE; true }
                code == KeyEvent.KEYCODE_BACK && transport.visible -> { transport.hide(); true }
                listing || transport.visible -> false
                else -> remoteAction(code, stage)?.let { controls.onDpad(code, it); true } ?: false
            }
        }
        transport.show()
    }

    fun dismiss() {
        val shown = dialog ?: return
        dialog = null
        transport?.release()
        transport = null; overlay = null; live = null
        restore?.invoke()
        restore = null
        shown.dismiss()
    }

    private fun open(): FrameLayout? {
        if (dialog != null) return null
        val home = playerView.parent as? ViewGroup ?: return null
        val index = home.indexOfChild(playerView)
        val params = playerView.layoutParams
        val controller = playerView.useController
        val stage = FrameLayout(activity).apply { setBackgroundColor(Color.BLACK) }
        home.removeView(playerView)
        stage.addView(playerView, FrameLayout.LayoutParams(-1, -1))
        restore = {
            stage.removeView(playerView)
            playerView.useController = controller
            home.addView(playerView, index, params)
        }
        dialog = Dialog(activity, R.style.VisionDark).apply {
            setContentView(stage)
            // Back cancels the dialog; the player goes home through the same path as dismiss().
            setOnDismissListener { if (dialog === this) this@InlineFullscreen.dismiss() }
            show()
            window?.let {
                it.setLayout(-1, -1)
                WindowCompat.getInsetsController(it, stage).hide(WindowInsetsCompat.Type.systemBars())
            }
        }
        return stage
    }

    private fun channels(): List<LiveStream> = browsing?.let { live?.channelsFor?.invoke(it) }.orEmpty()

    private fun zap(step: Int) {
        val controls = live ?: return
        val list = channels().ifEmpty { return }
        val index = list.indexOfFirst { it.streamId == controls.current()?.streamId }
        // Steps wrap around, so next from the last channel is the first.
        controls.onZap(list[Math.floorMod(index + step, list.size)])
    }

    private fun remoteAction(code: Int, stage: FrameLayout): (() -> Unit)? = when (code) {
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_DOWN -> ({ zap(-1) })
        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_UP -> ({ zap(1) })
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> ({ transport?.show() })
        KeyEvent.KEYCODE_DPAD_LEFT -> ({ browse(stage) })
        else -> null
    }

    /** The channel list over the picture: menu and categories, then the category's channels. */
    private fun browse(stage: FrameLayout) {
        val controls = live ?: return
        overlay?.let { it.visibility = View.VISIBLE; it.findViewById<View>(R.id.rv_full_channels).requestFocus(); return }
        val root = ui.row().apply { id = R.id.overlay_layout; gravity = Gravity.TOP; setOnClickListener { visibility = View.GONE } }
        val title = ui.text("").apply { id = R.id.tv_category_title; maxLines = 1 }
        val channelList = RecyclerView(activity).apply { id = R.id.rv_full_channels; layoutManager = LinearLayoutManager(activity) }
        fun list(category: Category) {
            title.text = CategoryNameUtils.displayCategoryLabel(category.categoryName)
            channelList.adapter = ChannelAdapter(controls.channelsFor(category), { channel ->
                browsing = category
                controls.onZap(channel)
                root.visibility = View.GONE
                transport?.refresh()
            }, overlay = true).apply { controls.current()?.let { selectChannel(it.streamId) } }
        }
        fun entry(id: Int, label: Int, action: () -> Unit): TextView = ui.text(tr(label)).apply {
            this.id = id; isFocusable = true; setOnClickListener { action() }
        }
        val menu = ui.column().apply {
            isClickable = true
            addView(entry(R.id.btn_full_search, R.string.l10n_search) { root.visibility = View.GONE; controls.search() })
            addView(entry(R.id.btn_full_favorites, R.string.l10n_favorites) {
                controls.categories.firstOrNull { it.categoryId == "-1" }?.let(::list)
            })
            addView(entry(R.id.menu_channel_list, R.string.l10n_channel_list) { controls.categories.firstOrNull()?.let(::list) })
            addView(RecyclerView(activity).apply {
                id = R.id.rv_full_categories
                layoutManager = LinearLayoutManager(activity)
                adapter = CategoryAdapter(controls.categories, overlay = true) { list(it) }
            }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        root.addView(menu, LinearLayout.LayoutParams(-2, -1))
        root.addView(ui.column().apply {
            isClickable = true
            addView(title)
            addView(channelList, LinearLayout.LayoutParams(-1, 0, 1f))
        }, LinearLayout.LayoutParams(-2, -1))
        stage.addView(root, FrameLayout.LayoutParams(-1, -1))
        LiveChannelUi.overlay(activity, root)
        browsing?.let(::list)
        overlay = root
        channelList.requestFocus()
    }
}
