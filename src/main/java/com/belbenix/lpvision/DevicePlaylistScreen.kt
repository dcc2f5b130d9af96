/*
 * Builds a remote-control-friendly playlist screen: a header with back and refresh icons, a
 * scrollable list of playlist rows with an optional status line and secondary action, and a panel
 * showing the device MAC address plus, in registration mode, a PlaylistPortal pairing control.
 * Screen size decides whether the list and pairing panels sit side by side or stacked. Callers
 * push data through setEntries and status; rows are rebuilt only when their visible content
 * changes. Each rebuild rewires D-pad focus between the list column and the portal action.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.graphics.Typeface
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * requestUrl is handed to PlaylistPortal.Control only when registration is true; secondary, when
 * given, becomes a full-width action button under the list.
 */
internal class DevicePlaylistScreen(
    private val activity: Activity,
    private val registration: Boolean,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val requestUrl: ((PlaylistPortal.Link) -> Unit) -> Unit,
    private val secondary: Pair<String, () -> Unit>? = null
) {
    /**
     * id is stored as the row tag, so focus can be restored after a rebuild and the current select
     * can be looked up at click time; a null select leaves the row unfocusable.
     */
    data class Entry(val id: Int, val title: String, val detail: String?, val select: (() -> Unit)? = null)

    private val style = AccountScreenStyle(activity)
    private val ui = style.ui
    private val configuration = activity.resources.configuration
    /**
     * For example, 600dp wide is side by side; 500x400dp also is, being at least 420dp and wider
     * than tall; 500x700dp stacks.
     */
    private val sideBySide = configuration.screenWidthDp >= 560 || configuration.screenWidthDp >= 420 && configuration.screenWidthDp > configuration.screenHeightDp
    /**
     * Heights under 460dp shrink buttons, title and row text, header height and row padding.
     */
    private val compact = configuration.screenHeightDp < 460
    private val buttonHeight = ui.dp(if (compact) 42 else 46)

    /**
     * Generated ids let the nextFocus*Id links in renderEntries refer to these icons.
     */
    private val back = ui.icon(R.drawable.lp_arrow_left, activity.getString(R.string.l10n_back)) { onBack() }
        .apply { id = View.generateViewId(); background = RemoteFocus.outline(activity) }
    private val refresh = ui.icon(R.drawable.elite_reload, activity.getString(R.string.elite_refresh_playlists)) { onRefresh() }
        .apply { id = View.generateViewId(); background = RemoteFocus.outline(activity) }
    private val entries = ui.column()
    /**
     * Hidden until status() receives non-empty text; the polite live region lets accessibility
     * services announce changes.
     */
    private val status = ui.text("", 13f, color = ui.palette.secondary).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; visibility = View.GONE }
    private val exitAction = secondary?.let { (labelText, action) -> style.action(labelText, false, onClick = action).apply { textSize = 14f } }
    /**
     * Without registration there is no portal, so the pairing heading and control are omitted and
     * the stacked layout weights change.
     */
    private val portal = if (registration) PlaylistPortal.Control(activity, sideBySide, requestUrl) else null
    /**
     * Last list given to setEntries; it starts empty, so the first render shows the no-playlists
     * card.
     */
    private var values: List<Entry> = emptyList()

    val root: LinearLayout = style.page()

    init {
        val padding = ui.dp(if (sideBySide) 18 else 12)
        val rowPadding = ui.dp(if (compact) 5 else 9)
        val matchParent = ViewGroup.LayoutParams.MATCH_PARENT
        root.addView(ui.row().apply {
            setPadding(padding, 0, padding, 0)
            addView(back, LinearLayout.LayoutParams(buttonHeight, buttonHeight))
            addView(ui.text(activity.getString(R.string.elite_playlists), if (compact) 21f else 25f, true),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = ui.dp(5) })
            addView(refresh, LinearLayout.LayoutParams(buttonHeight, buttonHeight))
        }, LinearLayout.LayoutParams(matchParent, ui.dp(if (compact) 49 else 56)))
        root.addView(ui.divider())

        val list = ui.column().apply {
            addView(entries)
            addView(ui.text(activity.getString(R.string.elite_playlist_footer), 12f, color = ui.palette.secondary), LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = rowPadding })
        }
        val paired = ui.column().apply {
            setPadding(padding, rowPadding, padding, rowPadding)
            addView(status, LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The scroll view itself takes no focus, so D-pad focus lands on the rows inside it.
            addView(style.scroll(list).apply { isFocusable = false; descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS; isFillViewport = false },
                LinearLayout.LayoutParams(matchParent, 0, 1f))
            exitAction?.let { action -> addView(action, LinearLayout.LayoutParams(matchParent, buttonHeight).apply { topMargin = rowPadding }) }
        }
        val add = ui.column().apply {
            tag = "playlist_pairing"
            setPadding(padding, rowPadding, padding, rowPadding)
            if (portal != null) {
                addView(ui.text(activity.getString(R.string.elite_add_playlist), if (compact) 15f else 17f, true))
                addView(ui.text(activity.getString(R.string.elite_pairing_short), 12f, color = ui.palette.secondary), LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = rowPadding })
            }
            addView(ui.column().apply {
                tag = "playlist_mac"
                background = ThemeManager.shape(ui.palette.surface, ui.dp(7), ui.palette.border)
                setPadding(ui.dp(9), ui.dp(4), ui.dp(9), ui.dp(4))
                addView(ui.text(activity.getString(R.string.elite_mac_address), 11f, color = ui.palette.secondary))
                addView(ui.text(MainActivity.getMacAddress(activity), 15f, true, ThemeManager.focusColor).apply { isSingleLine = true; typeface = Typeface.MONOSPACE })
            }, LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT))
            portal?.let { portal -> addView(portal.view, LinearLayout.LayoutParams(matchParent, 0, 1f).apply { topMargin = rowPadding }) }
        }

        // Side by side splits width 60/40. Stacked with a portal gives the pairing panel 0.64 of
        // the height and the list 0.36; without a portal the panel wraps its content and the list
        // takes the rest.
        if (sideBySide) {
            root.addView(ui.row().apply {
                addView(paired, LinearLayout.LayoutParams(0, matchParent, 0.60f))
                addView(View(activity).apply { setBackgroundColor(ui.palette.border) }, LinearLayout.LayoutParams(ui.dp(1), matchParent))
                addView(add, LinearLayout.LayoutParams(0, matchParent, 0.40f))
            }, LinearLayout.LayoutParams(matchParent, 0, 1f))
        } else {
            root.addView(add, if (portal == null) LinearLayout.LayoutParams(matchParent, ViewGroup.LayoutParams.WRAP_CONTENT) else LinearLayout.LayoutParams(matchParent, 0, 0.64f))
            root.addView(ui.divider())
            root.addView(paired, LinearLayout.LayoutParams(matchParent, 0, if (portal == null) 1f else 0.36f))
        }

        // Initial focus goes to the portal action when present, otherwise to refresh.
        renderEntries()
        style.focus(portal?.action ?: refresh)
    }

    fun setEntries(list: List<Entry>) {
        // Only rebuild the rows when the visible content changes, or whether a row can be selected.
        val shown = { entry: Entry -> listOf(entry.id, entry.title, entry.detail, entry.select != null) }
        // Entries whose select lambda is a new instance but whose id, title, detail and
        // selectability match compare equal, so no rebuild happens.
        val displayChanged = values.map(shown) != list.map(shown)
        // Stored even without a rebuild, so click handlers, which look entries up by id, reach the
        // newest select.
        values = list
        // The portal is told on every call whether any entry is selectable.
        portal?.updateLinkedPlaylists(list.any { it.select != null })
        if (displayChanged) renderEntries()
    }

    fun status(text: String) {
        status.text = text
        status.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    fun refreshLink() = portal?.refresh()

    private fun renderEntries() {
        // Focus is restored at the end only when a child of entries held it before the rows were
        // removed.
        val focused = entries.getFocusedChild()?.tag
        entries.removeAllViews()
        val renderedEntries = mutableListOf<View>()
        // The placeholder card is not focusable, so with no entries default focus falls to the
        // exit action or refresh.
        if (values.isEmpty()) {
            entries.addView(ui.text(activity.getString(R.string.elite_no_playlists), if (compact) 14f else 16f, true).apply {
                setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
                background = ThemeManager.shape(ui.palette.surface, ui.dp(8), ui.palette.border)
            }, card())
        }
        values.forEach { entry ->
            val row = ui.column().apply {
                tag = entry.id
                id = View.generateViewId()
                setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
                background = ThemeManager.outlined(activity, ui.dp(7), ThemeManager.purple, ThemeManager.purple)
                addView(ui.text(entry.title, if (compact) 15f else 17f, true))
                entry.detail?.let { addView(ui.text(it, 13f)) }
                if (entry.select != null) {
                    isFocusable = true
                    contentDescription = listOfNotNull(entry.title, entry.detail).joinToString(", ")
                    // If the entry's id is missing from the current values, the click does
                    // nothing.
                    setOnClickListener { values.firstOrNull { it.id == entry.id }?.select?.invoke() }
                    renderedEntries += this
                }
            }
            entries.addView(row, card())
        }

        val right = portal?.action
        // Default focus is the first selectable row, then the exit action, then refresh.
        val defaultFocus = renderedEntries.firstOrNull() ?: exitAction ?: refresh
        back.nextFocusRightId = refresh.id
        refresh.nextFocusLeftId = back.id
        refresh.nextFocusDownId = defaultFocus.id
        // The chain runs refresh, selectable rows, exit action; non-selectable rows are skipped.
        val vertical: List<View> = listOf(refresh) + renderedEntries + listOfNotNull(exitAction)
        style.linkVertical(vertical)
        // D-pad moves through the left column; right jumps to the pairing action.
        vertical.forEachIndexed { index, view ->
            view.setOnKeyListener { _, key, event ->
                event.action == KeyEvent.ACTION_DOWN && when (key) {
                    // At either end of the chain getOrNull returns null, the listener returns
                    // false and the key falls through to default handling.
                    KeyEvent.KEYCODE_DPAD_UP -> vertical.getOrNull(index - 1)?.requestFocus() == true
                    KeyEvent.KEYCODE_DPAD_DOWN -> vertical.getOrNull(index + 1)?.requestFocus() == true
                    // Without a portal, right is null and the key is not consumed here.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> right?.requestFocus() == true
                    else -> false
                }
            }
        }
        // Every view in the left column points right to the portal action, and the action points
        // back left to the default focus.
        right?.let { add ->
            refresh.nextFocusRightId = add.id
            (renderedEntries + listOfNotNull(exitAction)).forEach { it.nextFocusRightId = add.id }
            add.nextFocusLeftId = defaultFocus.id
            // When stacked, the pairing panel sits above the list, so down from the action moves
            // into the list; side by side, down is left unhandled.
            if (!sideBySide) add.nextFocusDownId = defaultFocus.id
            add.nextFocusUpId = refresh.id
            add.setOnKeyListener { _, key, event ->
                event.action == KeyEvent.ACTION_DOWN && when (key) {
                    KeyEvent.KEYCODE_DPAD_UP -> refresh.requestFocus()
                    KeyEvent.KEYCODE_DPAD_LEFT -> defaultFocus.requestFocus()
                    KeyEvent.KEYCODE_DPAD_DOWN -> !sideBySide && defaultFocus.requestFocus()
                    else -> false
                }
            }
        }
        // A focused row whose id survives the rebuild regains focus; otherwise the default target
        // takes it.
        focused?.let { style.focus(renderedEntries.firstOrNull { view -> view.tag == it } ?: defaultFocus) }
    }

    /**
     * A fresh LayoutParams is built per card, giving each a 6dp gap below.
     */
    private fun card() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
        bottomMargin = ui.dp(6)
    }
}
