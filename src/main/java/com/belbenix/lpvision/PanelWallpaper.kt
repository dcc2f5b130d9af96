package com.belbenix.lpvision

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Bounded wallpaper loading shared by the screens using the panel background.
 *  The wallpaper is decoded at no more than one screen's worth of pixels,
 *  with the longer side capped at 1920 px.
 */
object PanelWallpaper {
    fun original(view: View): Drawable? =
        AppCompatResources.getDrawable(view.context, R.drawable.ino_screen_background)

    fun load(image: ImageView, url: String?, fallback: Drawable? = null) {
        // Glide is bound to the view's lifecycle.
        val request = Glide.with(image)
        if (url.isNullOrEmpty()) {
            // Cancel any pending load so that a late result cannot replace the fallback.
            request.clear(image)
            image.setImageDrawable(fallback)
            return
        }

        val metrics = image.resources.displayMetrics
        // max(1, …) avoids dividing by zero when the display metrics report zero.
        val maxDimension = max(1, max(metrics.widthPixels, metrics.heightPixels))
        // Target the screen size, scaled down so the longer side is at most 1920 px.
        val scale = min(1f, 1_920f / maxDimension)
        // For example, a 1080×2400 screen gives scale 0.8 and a target of 864×1920. A 1280×720
        // screen stays at scale 1.
        request.load(url)
            .override(
                (metrics.widthPixels * scale).roundToInt().coerceAtLeast(1),
                (metrics.heightPixels * scale).roundToInt().coerceAtLeast(1)
            )
            .disallowHardwareConfig()
            .centerCrop()
            .downsample(DownsampleStrategy.AT_MOST)
            .placeholder(fallback)
            .error(fallback)
            .into(image)
    }

    fun addTo(root: ViewGroup) {
        val image = ImageView(root.context).apply {
            tag = "library_wallpaper"
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Dimmed so that content drawn over it stays readable.
            alpha = 0.32f
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Index 0 puts the wallpaper beneath every child already in the root.
        root.addView(image, 0, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        load(image, DataHolder.appBackgroundUrl, original(image))
    }

    /** Wraps content in a frame that draws the wallpaper behind it, taking over the content's background. */
    fun behind(content: View): View {
        val root = FrameLayout(content.context)
        // The old background is drawn first, then the wallpaper, then the content.
        root.background = content.background
        content.background = null
        addTo(root)
        root.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        return root
    }
}
