/*
 * Builds the home dashboard as one view tree, in a landscape TV layout or a scrollable portrait
 * layout, chosen once from the screen orientation. Every card is placed in fixed design
 * coordinates inside the nested Canvas group, which scales them to the real width. Tappable cards
 * go through placeLink, which records each card's centre so that connectRemote can later wire
 * D-pad focus between the nearest neighbours. Clicks send action strings to the navigate callback,
 * or a history item to resume. The shared wallpaper view is created in build and is swapped later
 * through updateWallpaper.
 */
package com.belbenix.lpvision

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextClock
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Build must run before updateWallpaper, because wallpaper is a lateinit field that only build
 * assigns. Reading it earlier throws UninitializedPropertyAccessException.
 */
class HomeScreen(
    private val context: Context,
    private val username: String,
    private val navigate: (String) -> Unit,
    private val resume: (HistoryItem) -> Unit = {}
) {
    // title and icon are resource ids. action is the string passed to navigate, and it also forms
    // the view tag "action_<action>".
    private data class Item(val action: String, val title: Int, val icon: Int)
    private data class Feature(val item: Item, val caption: Int, val artwork: Int, val accent: Int)
    // x and y are the card's centre in its parent Canvas's design coordinates. findTarget compares
    // only these centres, so cards in different canvases would be compared as if they shared one
    // space.
    private data class Link(val view: View, val x: Int, val y: Int)
    private data class Shortcut(val item: Item, val caption: Int)

    // Orientation is read once, at construction. Every later layout choice and size tweak uses
    // this value, even if the device rotates while the instance exists.
    private val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private val designWidth = if (landscape) 1600 else 420
    // Pixels per design unit, taken from the width only. For example, a 1920 px wide TV with
    // design width 1600 gives 1.2, and a 1080 px phone with design width 420 gives about 2.571. px
    // and the text sizes multiply by it, so heights follow the width as well.
    private val scale = context.resources.displayMetrics.widthPixels / designWidth.toFloat()

    private val white = Color.rgb(245, 244, 252)
    private val secondary = Color.rgb(203, 206, 225)
    private val purple = Color.rgb(138, 78, 236)
    private val ink = 0xff0a1221.toInt()
    private val panel = 0xff151b2b.toInt()
    private lateinit var wallpaper: ImageView
    // Holds the last URL passed to PanelWallpaper.load, so that repeated updates with the same URL
    // do no work.
    private var displayedWallpaper: String? = null
    // Filled as a side effect of placeLink while a layout is being built, and read by
    // connectRemote afterwards.
    private val links = mutableListOf<Link>()

    private val live = Item("live", R.string.l10n_live_tv, R.drawable.lp_tv)
    private val movies = Item("browse:movies", R.string.l10n_movies, R.drawable.lp_circle_play)
    private val series = Item("browse:series", R.string.l10n_series, R.drawable.lp_clapperboard)
    private val catchUp = Item("catch_up", R.string.l10n_catch_up, R.drawable.lp_clock)
    private val epg = Item("epg", R.string.ino_home_epg, R.drawable.lp_calendar_days)
    private val favorites = Item("my_list", R.string.ino_home_favourites, R.drawable.lp_heart)
    private val settings = Item("settings", R.string.l10n_settings, R.drawable.lp_settings)
    private val search = Item("search", R.string.l10n_search, R.drawable.lp_search)
    private val notifications = Item("notifications", R.string.l10n_notifications, R.drawable.lp_bell)
    private val profile = Item("profile", R.string.elite_account, R.drawable.ic_user_profile)

    private val features = listOf(
        Feature(live, R.string.ino_watch_live, R.drawable.slim_tile_live, 0xde51486d.toInt()),
        Feature(movies, R.string.ino_browse_movies, R.drawable.slim_tile_movies, 0xde393653.toInt()),
        Feature(series, R.string.ino_browse_series, R.drawable.slim_tile_series, 0xde503550.toInt())
    )

    // Two shortcuts reuse earlier items through copy, swapping only the title or the icon, so
    // their action strings stay "epg" and "my_list".
    private val shortcuts = listOf(
        Shortcut(epg.copy(title = R.string.ino_live_epg), R.string.ino_view_channels),
        Shortcut(Item("multi_screen", R.string.ino_multi_screen, R.drawable.ino_multi_screen), R.string.ino_multi_screen_caption),
        Shortcut(catchUp, R.string.ino_catch_up_caption),
        Shortcut(favorites.copy(icon = R.drawable.lp_star), R.string.ino_favourites_caption)
    )

    // The dashboard is built first because building it fills links and gives each card a view id
    // through action. connectRemote depends on both, so it must run after the layout and never
    // before.
    fun build(): View {
        val dashboard = if (landscape) tvLayout() else mobileLayout()
        if (landscape) connectRemote()
        return FrameLayout(context).apply {
            tag = "vision_home"
            background = gradient(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xff10152f.toInt(), 0xff080e1d.toInt(), 0xff171938.toInt())
            )

            // Created with no resource and then given the bundled backdrop directly. If the first
            // updateWallpaper call returns early, this image stays shown.
            wallpaper = image(0, tint = false, crop = true).apply {
                tag = "home_wallpaper"
                alpha = if (landscape) 0.78f else 0.27f
                setImageResource(R.drawable.slim_backdrop)
            }
            addView(wallpaper, FrameLayout.LayoutParams(-1, -1))
            addView(View(context).apply {
                // Full-screen scrim over the wallpaper. It is kept out of accessibility, like
                // every decorative view here.
                background = gradient(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xc9100d1b.toInt(), 0x29140e20, 0x51201530))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, FrameLayout.LayoutParams(-1, -1))

            if (landscape) {
                addView(dashboard, FrameLayout.LayoutParams(-1, -1))
                // Finds the live tile by the tag that action gave it ("action_" + "live"), so
                // initial focus depends on that action string staying "live".
                if (DeviceMode.isTv(context)) findViewWithTag<View>("action_live")?.requestFocus()
            } else {
                val scroll = ScrollView(context).apply {
                    isFillViewport = true
                    isVerticalScrollBarEnabled = false
                    // The dashboard's design height of 930 is converted to pixels. At a scale of
                    // 2.571 that is about 2391 px, which is taller than most phones, so the
                    // ScrollView can scroll.
                    addView(dashboard, FrameLayout.LayoutParams(-1, px(930)))
                }
                addView(scroll, FrameLayout.LayoutParams(-1, -1))
            }
            // When the stored URL is null and nothing has been displayed yet, the URL equals
            // displayedWallpaper. Nothing is loaded, and the bundled backdrop set above stays.
            updateWallpaper(DataHolder.appBackgroundUrl)
        }
    }

    fun updateWallpaper(url: String?) {
        // Only a change of URL triggers a reload. A null URL after a non-null one still calls load
        // with null.
        if (url == displayedWallpaper) return
        displayedWallpaper = url
        PanelWallpaper.load(wallpaper, url, ContextCompat.getDrawable(context, R.drawable.slim_backdrop))
    }

    // Works on a 1600×900 design canvas. Header links sit at y 76, the three feature tiles at y
    // 224, and the footer row at y 779.
    private fun tvLayout() = Canvas(context, 1600, 900).apply {
        place(brand(250, 60), 84, 76, 250, 60)
        placeLink(this, menu(search, 245, 58, header = true), 350, 76, 245, 58)
        placeLink(this, headerIcon(notifications), 1318, 76, 58, 58)
        placeLink(this, headerIcon(settings), 1388, 76, 58, 58)
        placeLink(this, avatar(), 1458, 76, 58, 58)

        // Tiles are 300 wide with a 324 step, giving x = 84, 408 and 732. The clocks start at
        // 1115, to the right of the last tile, which ends at 1032.
        features.forEachIndexed { index, feature -> placeLink(this, tvTile(feature), 84 + index * 324, 224, 300, 482) }
        place(clock(date = false, size = 79, align = Gravity.CENTER_VERTICAL or Gravity.END), 1115, 585, 401, 91)
        place(clock(date = true, size = 28, align = Gravity.CENTER_VERTICAL or Gravity.END), 1115, 678, 401, 44)

        // One "continue" entry plus the four shortcuts gives five footer buttons. At x = 84 +
        // i·287 the last one spans 1232 to 1507, inside the 1600 width.
        val actions = listOf(Item("continue", R.string.l10n_continue_watching, R.drawable.lp_circle_play)) + shortcuts.map { it.item }
        actions.forEachIndexed { index, item -> placeLink(this, footerAction(item), 84 + index * 287, 779, 275, 58) }
    }

    private fun tvTile(feature: Feature) = Canvas(context, 300, 482).apply {
        tileArtwork(this, feature, 300, 482)
        place(image(feature.item.icon, color = 0xffe8deff.toInt()), 30, 292, 66, 66)
        place(text(tr(feature.item.title), 40, bold = true, condense = false), 29, 376, 252, 49)
        place(text(tr(feature.caption), 22, secondary, condense = false), 30, 429, 250, 29)
        // Called after the children are placed. It makes the tile itself the focusable, clickable
        // target, with a rounded foreground matching the artwork radius.
        action(this, feature.item.action, tr(feature.item.title), radius = 16)

        // Enlarges the focused tile by 3.5%. The scale pivots on the view's default pivot, which
        // is its centre.
        setOnFocusChangeListener { _, hasFocus ->
            scaleX = if (hasFocus) 1.035f else 1f
            scaleY = if (hasFocus) 1.035f else 1f
        }
    }

    private fun footerAction(item: Item) = Canvas(context, 275, 58).apply {
        background = shape(0xb5161223.toInt(), radius = 13, stroke = 0x55a29bb8)
        place(image(item.icon), 15, 17, 24, 24)
        place(text(tr(item.title), 21, bold = false, condense = false), 50, 0, 212, 58)
        action(this, item.action, tr(item.title), radius = 13)
    }

    // Works on a 420×930 design canvas. The order from the top is the header, the features,
    // continue watching, a 2×2 shortcut grid, settings, then the welcome card.
    private fun mobileLayout() = Canvas(context, 420, 930).apply {
        place(brand(202, 50), 18, 18, 202, 50)
        placeLink(this, headerIcon(search), 230, 21, 48, 44)
        placeLink(this, headerIcon(notifications), 288, 21, 48, 44)
        placeLink(this, avatar(), 354, 20, 47, 47)

        val fullWidth = 384
        val smallTileWidth = 186
        val smallTileHeight = 151
        // The first feature, live, gets the full width of 384 and a wide layout. The other two
        // share the next row at x = 18 and 18 + 198 = 216, each 186 wide, leaving a 12-unit gap.
        run { val feature = features.first(); placeLink(this, mobileTile(feature, fullWidth, 162, wide = true), 18, 87, fullWidth, 162) }
        features.drop(1).forEachIndexed { index, feature -> placeLink(this, mobileTile(feature, smallTileWidth, smallTileHeight), 18 + index * 198, 261, smallTileWidth, smallTileHeight) }

        place(text(tr(R.string.l10n_continue_watching), 23, bold = true), 18, 425, fullWidth, 36)
        // At most two history cards fit in one row. With no history at all, a single non-clickable
        // placeholder is used, which is added with place rather than placeLink.
        val continueItems = PlaybackProgressStore.continuing(context).take(2)
        if (continueItems.isEmpty()) {
            place(emptyHistory(fullWidth, 135), 18, 468, fullWidth, 135)
        } else continueItems.forEachIndexed { index, item -> placeLink(this, history(item, smallTileWidth, 135), 18 + index * 198, 468, smallTileWidth, 135) }

        // index % 2 picks the column and index / 2 picks the row. Indexes 0 to 3 land at (18,625),
        // (216,625), (18,700) and (216,700), with rows 75 apart for cards 65 tall.
        shortcuts.forEachIndexed { index, shortcut ->
            placeLink(this, quickAction(shortcut, smallTileWidth, 65), 18 + (index % 2) * 198, 625 + (index / 2) * 75, smallTileWidth, 65)
        }

        placeLink(this, menu(settings, fullWidth, 53), 18, 780, fullWidth, 53)
        placeLink(this, welcome(fullWidth, 61), 18, 845, fullWidth, 61)
    }

    private fun brand(width: Int, height: Int) = Canvas(context, width, height).apply {
        // The logo is a square of side height − 4, inset by 2. The app name starts one unit past
        // the square, at x = height + 1.
        place(image(R.drawable.lp_logo, tint = false), 0, 2, height - 4, height - 4)
        place(text(context.getString(R.string.app_name), if (landscape) 36 else 25, bold = true, condense = false), height + 1, 0, width - height - 1, height)
    }

    private fun menu(item: Item, width: Int, height: Int, header: Boolean = false) = Canvas(context, width, height).apply {
        // Header pills get a tighter inset and their own outlined background. Non-header menus
        // draw only the focus and pressed foreground that action sets.
        val pad = if (header) 22 else 28
        val icon = if (landscape) 29 else 24
        if (header) background = shape(0xb3231d35.toInt(), radius = 28, stroke = 0x50b3a4cd)
        // Centres the icon vertically. For example, a 58-high header with a 29 icon gives y = (58
        // − 29) / 2 = 14.
        place(image(item.icon), pad, (height - icon) / 2, icon, icon)
        place(text(tr(item.title), if (landscape) 23 else 20, bold = false), pad + 50, 0, width - pad - 52, height)
        action(this, item.action, tr(item.title), radius = if (header) 28 else 12)
    }

    // A FrameLayout, not a Canvas, so the icon is centred by gravity. Its size is already
    // converted with px, because FrameLayout does not apply design scaling.
    private fun headerIcon(item: Item) = FrameLayout(context).apply {
        background = shape(0xb8312943.toInt(), radius = 30, stroke = 0x50b3a4cd)
        addView(image(item.icon), FrameLayout.LayoutParams(px(if (landscape) 28 else 24), px(if (landscape) 28 else 24), Gravity.CENTER))
        action(this, item.action, tr(item.title), radius = 30)
    }

    private fun avatar() = FrameLayout(context).apply {
        background = gradient(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xffa451e5.toInt(), 0xff5430af.toInt()), radius = 45)
        addView(image(profile.icon), FrameLayout.LayoutParams(px(if (landscape) 35 else 27), px(if (landscape) 35 else 27), Gravity.CENTER))
        action(this, profile.action, tr(profile.title), radius = 45)
    }

    private fun welcome(width: Int, height: Int) = Canvas(context, width, height).apply {
        background = shape(panel, radius = 12, stroke = 0xff242a3c.toInt())
        // Sizes are fractions of the card height, with integer division. For height 61, iconSize =
        // 38, the text starts at 12 + 38 + 17 = 67, and the text width is 384 − 12 − 38 − 29 =
        // 305.
        val iconSize = height * 63 / 100
        val left = if (landscape) 16 else 12
        val avatar = FrameLayout(context).apply {
            background = shape(0xff222b3c.toInt(), radius = 44)
            addView(image(profile.icon), FrameLayout.LayoutParams(px(iconSize / 2), px(iconSize / 2), Gravity.CENTER))
        }
        place(avatar, left, (height - iconSize) / 2, iconSize, iconSize)
        place(text(tr(R.string.ino_welcome), if (landscape) 18 else 15, secondary), left + iconSize + 17, height * 18 / 100, width - left - iconSize - 29, height * 28 / 100)
        place(text(username, if (landscape) 23 else 19, purple, bold = true), left + iconSize + 17, height * 45 / 100, width - left - iconSize - 29, height * 36 / 100)
        // The whole card opens "account", which is a different action string from the avatar's
        // "profile".
        action(this, "account", tr(R.string.elite_account))
    }

    private fun mobileTile(feature: Feature, width: Int, height: Int, wide: Boolean = false) = Canvas(context, width, height).apply {
        tileArtwork(this, feature, width, height, wide)
        place(image(feature.item.icon, color = 0xffe8deff.toInt()), 17, 20, 38, 38)
        // Title and caption are anchored from the bottom, at height − 77 and height − 36, so they
        // stay above the bottom edge on both the wide and the small tiles.
        place(text(tr(feature.item.title), if (wide) 31 else 25, bold = true, condense = false), 17, height - 77, width - 34, 38)
        place(text(tr(feature.caption), 15, secondary, condense = false), 18, height - 36, width - 36, 22)
        action(this, feature.item.action, tr(feature.item.title), radius = 16)
    }

    // Draws the gradient background, then the artwork, then a scrim plus a sheen layer. Wide tiles
    // start the artwork a quarter of the way in, so the text on the left sits over the plain
    // gradient.
    private fun tileArtwork(canvas: Canvas, feature: Feature, width: Int, height: Int, wide: Boolean = false) {
        canvas.background = gradient(GradientDrawable.Orientation.TL_BR, intArrayOf(feature.accent, 0xff181323.toInt()), radius = 16)
        // Clips the artwork and overlay to the background's rounded outline, so square images do
        // not spill past the corners.
        canvas.clipToOutline = true
        val artworkLeft = if (wide) width / 4 else 0
        val artwork = image(feature.artwork, tint = false, crop = true).apply {
            alpha = .9f
            // In portrait, CENTER_CROP is replaced by a MATRIX scale type, so the listener below
            // can set a custom crop.
            if (!landscape) scaleType = ImageView.ScaleType.MATRIX
        }
        canvas.place(artwork, artworkLeft, 0, width - artworkLeft, height)
        // The matrix is recomputed on every layout change, because the view size is only known
        // after layout.
        if (!landscape) artwork.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val intrinsicWidth = artwork.drawable.intrinsicWidth
            val intrinsicHeight = artwork.drawable.intrinsicHeight
            val viewWidth = artwork.width
            val viewHeight = artwork.height
            // Cover the view, centred horizontally and shifted towards the top.
            val scale = maxOf(viewWidth / intrinsicWidth.toFloat(), viewHeight / intrinsicHeight.toFloat())
            artwork.imageMatrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(
                    (viewWidth - intrinsicWidth * scale) / 2f,
                    (viewHeight - intrinsicHeight * scale) / 4f
                )
            }
        }
        val overlay = View(context).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            background = LayerDrawable(arrayOf(
                when {
                    wide -> gradient(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(
                        0xff211931.toInt(), 0xde211931.toInt(), 0x10181124
                    ))
                    landscape -> gradient(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                        0x18181023, 0x32181023, 0xff15101e.toInt()
                    ))
                    else -> gradient(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                        0x44181023, 0x81181023.toInt(), 0xfc15101e.toInt()
                    ))
                },
                gradient(GradientDrawable.Orientation.TL_BR, intArrayOf(
                    0x42f3e7ff, 0x0ec9aaff, 0x00201630
                ), radius = 16).apply {
                    // A one-design-unit border, never thinner than 1 px, drawn on the sheen layer
                    // so it follows the rounded corners.
                    setStroke(px(1).coerceAtLeast(1), 0x66e8d9ff)
                }
            ))
        }
        canvas.place(overlay, 0, 0, width, height)
    }

    private fun history(item: HistoryItem, width: Int, height: Int) = Canvas(context, width, height).apply {
        // The artwork takes the top 68% of the card. The title and subtitle sit in the strips
        // below, sized as height / 7 and height / 9.
        val artworkHeight = height * 68 / 100
        val pad = if (landscape) 15 else 11
        val key = PlaybackProgressStore.progressKey(context, item)
        // With no progress key, both progress and duration fall back to 0. The card then shows the
        // next-episode subtitle and no progress bar.
        val progressMs = key?.let { PlaybackProgressStore.getMs(context, it) } ?: 0L
        val durationMs = key?.let { PlaybackProgressStore.durationMs(context, it) } ?: 0L
        // Progress below PlaybackProgressStore.MIN_RESUME_MS, including 0, is labelled as the next
        // episode rather than as a resume point.
        val subtitle = if (progressMs >= PlaybackProgressStore.MIN_RESUME_MS) context.getString(R.string.l10n_cw_resume_at,
            PlaybackProgressStore.formatResumeLabel(progressMs)) else tr(R.string.l10n_next_episode)

        background = shape(ink, radius = 13)
        clipToOutline = true
        val artwork = image(0, tint = false, crop = true).apply { setBackgroundColor(panel) }
        // Live items never look up a backdrop. Movies and series are matched by id in DataHolder's
        // lists.
        val poster = when (item.type) {
            ContentType.VOD -> DataHolder.allMovies.firstOrNull { it.streamId == item.id }?.backdropPath
            ContentType.SERIES -> DataHolder.allSeries.firstOrNull { it.seriesId == item.id }?.backdropPath
            ContentType.LIVE -> null
        }?.firstOrNull { it.startsWith("https://") || it.startsWith("http://") }
        Glide.with(artwork)
            .load(poster ?: item.icon)
            .placeholder(R.drawable.slim_backdrop)
            .error(R.drawable.slim_backdrop)
            .centerCrop()
            .into(artwork)
        place(artwork, 0, 0, width, artworkHeight)
        // A gradient over the lowest quarter of the card's height, ending at the artwork's bottom
        // edge, blends the image into the card colour behind the text.
        place(View(context).apply {
            background = gradient(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x00000000, ink))
        }, 0, artworkHeight - height / 4, width, height / 4)
        // Playback progress bar along the bottom edge of the artwork.
        if (progressMs > 0L && durationMs > 0L) {
            // The fraction is clamped, so progress beyond the duration fills the track and never
            // overflows it. Example: a 186-wide portrait card with pad 11 has a track of 164, and
            // 30 of 60 minutes fills 82 design units.
            val fraction = (progressMs.toDouble() / durationMs).coerceIn(0.0, 1.0)
            val track = width - pad * 2
            place(View(context).apply { setBackgroundColor(0xff253049.toInt()) },
                pad, artworkHeight - 5, track, 4)
            place(View(context).apply { setBackgroundColor(purple) },
                pad, artworkHeight - 5, (track * fraction).roundToInt(), 4)
        }
        place(text(item.name, if (landscape) 21 else 16, bold = false), pad, artworkHeight + 3, width - pad * 2, height / 7)
        place(text(subtitle, if (landscape) 16 else 12, secondary), pad, artworkHeight + height / 7, width - pad * 2, height / 9)
        // The tag includes the type and id, so two history cards never share a tag. The click
        // resumes the item rather than navigating.
        action(this, "continue_${item.type}_${item.id}", item.name, radius = 13, border = true) { resume(item) }
    }

    private fun emptyHistory(width: Int, height: Int) = Canvas(context, width, height).apply {
        background = shape(0x68131b30, radius = 13, stroke = 0xff212a40.toInt())
        // The icon is centred horizontally and sits just above the vertical middle. The message
        // text below it starts at height / 2.
        place(image(R.drawable.lp_circle_play, color = secondary), (width - (if (landscape) 36 else 27)) / 2, height / 3 - 7, if (landscape) 36 else 27, if (landscape) 36 else 27)
        place(text(tr(R.string.l10n_cw_empty), if (landscape) 21 else 16, color = secondary, gravity = Gravity.CENTER), 14, height / 2, width - 28, height / 4)
    }

    private fun quickAction(shortcut: Shortcut, width: Int, height: Int) = Canvas(context, width, height).apply {
        val pad = if (landscape) 28 else 12
        val icon = if (landscape) 36 else 23
        val textLeft = pad + icon + if (landscape) 21 else 10
        background = shape(panel, radius = 12)
        place(image(shortcut.item.icon), pad, (height - icon) / 2, icon, icon)
        // The title is upper-cased with the first configured locale, so locale-specific case rules
        // apply.
        place(text(tr(shortcut.item.title).uppercase(context.resources.configuration.locales[0]), if (landscape) 21 else 15, bold = true), textLeft, height / 7, width - textLeft - 7, height / 3)
        place(text(tr(shortcut.caption), if (landscape) 18 else 12, secondary), textLeft, height / 2, width - textLeft - 7, height / 3)
        // The tag may carry a "shortcut_" prefix, but the click always navigates with the
        // unprefixed action.
        action(this, if (landscape && shortcut.item.action != "multi_screen") "shortcut_${shortcut.item.action}" else shortcut.item.action, tr(shortcut.item.title), radius = 12, border = true) { navigate(shortcut.item.action) }
    }

    private fun clock(date: Boolean, size: Int, align: Int) = TextClock(context).apply {
        // Any stored value other than "12", or a missing value, which defaults to "24", selects
        // the 24-hour format.
        val is24Hour = context.getSharedPreferences("elite_settings", Context.MODE_PRIVATE)
            .getString("time_format", "24") != "12"
        format12Hour = if (date) DateFormat.getBestDateTimePattern(context.resources.configuration.locales[0], "EEE MMM d") else if (is24Hour) "HH:mm" else "h:mm a"
        // Both patterns are set to the same value, so the app's choice applies whatever the
        // system's 24-hour setting is.
        format24Hour = format12Hour
        style(this, size, if (date) secondary else white, bold = false, condense = false, gravity = align)
        if (!date) typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    }

    private fun text(
        value: String,
        size: Int,
        color: Int = white,
        bold: Boolean = false,
        condense: Boolean = true,
        gravity: Int = Gravity.START or Gravity.CENTER_VERTICAL
    ) = TextView(context).apply {
        text = value
        style(this, size, color, bold, condense, gravity)
    }

    private fun style(view: TextView, size: Int, color: Int, bold: Boolean, condense: Boolean, gravity: Int) {
        // Sizes are in design units turned into raw pixels. A size of 40 at scale 1.2 becomes 48
        // px, so text scales with the screen width and ignores the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
        view.typeface = Typeface.create(if (condense) "sans-serif-condensed" else "sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        view.setTextColor(color)
        view.gravity = gravity
        view.includeFontPadding = false
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
        // Text is hidden from accessibility because the clickable parent announces the label
        // through its contentDescription.
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun image(resource: Int, tint: Boolean = true, crop: Boolean = false, color: Int = white) = ImageView(context).apply {
        // A resource of 0 leaves the image empty, for views whose content is loaded later.
        if (resource != 0) setImageResource(resource)
        if (tint) setColorFilter(color)
        scaleType = if (crop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // Turns any view into a focusable card. The default click navigates with the same action
    // string that forms the tag.
    private fun action(view: View, action: String, label: String, radius: Int = 12, border: Boolean = false, click: () -> Unit = { navigate(action) }) {
        // A fresh id is needed because connectRemote refers to focus targets by id.
        view.id = View.generateViewId()
        view.tag = "action_$action"
        view.contentDescription = label
        view.isFocusable = true
        // The platform focus highlight is turned off, so the foreground below is the only visual
        // cue for focus.
        view.defaultFocusHighlightEnabled = false
        // StateListDrawable uses the first state that matches, so pressed wins over focused. The
        // empty state list comes last as the fallback, outlined only when border is true.
        view.foreground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), shape(0x22ffffff, radius = radius, stroke = white, strokeWidth = 2))
            addState(intArrayOf(android.R.attr.state_focused), shape(0x107c48ee, radius = radius, stroke = 0xffded0ff.toInt(), strokeWidth = 3))
            addState(intArrayOf(), shape(0x00000000, radius = radius, stroke = if (border) 0x70a89abe else null))
        }
        view.setOnClickListener { click() }
    }

    private fun tr(resource: Int) = context.getString(resource)
    private fun px(value: Int) = (value * scale).roundToInt()
    // Corner radius and stroke width are given in design units. The stroke never drops below 1 px,
    // even when the scale is below 1.
    private fun shape(color: Int, radius: Int, stroke: Int? = null, strokeWidth: Int = 1) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius * scale
        if (stroke != null) setStroke(px(strokeWidth).coerceAtLeast(1), stroke)
    }
    private fun gradient(orientation: GradientDrawable.Orientation, colors: IntArray, radius: Int = 0) = GradientDrawable(orientation, colors).apply { cornerRadius = radius * scale }

    private fun placeLink(canvas: Canvas, view: View, x: Int, y: Int, width: Int, height: Int) {
        canvas.place(view, x, y, width, height)
        // Records the centre in design units. For example, the first TV tile at (84,224) with size
        // 300×482 gets the centre (234,465).
        links += Link(view, x + width / 2, y + height / 2)
    }

    private fun connectRemote() {
        links.forEach { link ->
            link.view.nextFocusLeftId = findTarget(link, horizontal = true, direction = -1)
            link.view.nextFocusRightId = findTarget(link, horizontal = true, direction = 1)
            link.view.nextFocusUpId = findTarget(link, horizontal = false, direction = -1)
            link.view.nextFocusDownId = findTarget(link, horizontal = false, direction = 1)
        }
    }

    private fun findTarget(from: Link, horizontal: Boolean, direction: Int): Int {
        return links.asSequence()
            .filter { it != from }
            .mapNotNull { candidate ->
                val primary = if (horizontal) candidate.x - from.x else candidate.y - from.y
                val secondary = if (horizontal) candidate.y - from.y else candidate.x - from.x
                if (primary * direction <= 0) null
                else candidate to abs(primary) + abs(secondary) * 4
            }
            .minByOrNull { it.second }
            ?.first
            ?.view
            ?.id
            ?: from.view.id
    }

    /** Lays out children at design coordinates scaled to the measured size. */
    private class Canvas(context: Context, private val designWidth: Int, private val designHeight: Int) : ViewGroup(context) {
        private data class Position(val x: Int, val y: Int, val width: Int, val height: Int)
        /**
         * Positions line up with children by index. Every child must be added through place and
         * none removed, or measure and layout would pair the wrong view with a position.
         */
        private val pending = mutableListOf<Position>()

        fun place(view: View, x: Int, y: Int, width: Int, height: Int) {
            pending += Position(x, y, width, height)
            /**
             * These WRAP_CONTENT params are ignored, because onMeasure forces exact sizes from the
             * design position.
             */
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            // With no height limit, the height keeps the design aspect ratio. For example, width
            // 1080 on the 420×930 canvas gives round(1080 / 420 · 930) = 2391.
            val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                (width.toFloat() / designWidth * designHeight).roundToInt()
            } else MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(width, height)
            val sx = width.toFloat() / designWidth
            // When the parent imposes a height, sx and sy can differ, so children stretch
            // non-uniformly to fill it.
            val sy = height.toFloat() / designHeight
            pending.forEachIndexed { index, position ->
                getChildAt(index).measure(
                    MeasureSpec.makeMeasureSpec((position.width * sx).roundToInt(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((position.height * sy).roundToInt(), MeasureSpec.EXACTLY)
                )
            }
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val sx = width.toFloat() / designWidth
            val sy = height.toFloat() / designHeight
            pending.forEachIndexed { index, position ->
                val child = getChildAt(index)
                val x = (position.x * sx).roundToInt()
                val y = (position.y * sy).roundToInt()
                // Uses the measured size rather than re-scaling the design size, so each child's
                // box matches what onMeasure gave it.
                child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            }
        }
    }
}
