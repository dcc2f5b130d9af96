package com.belbenix.lpvision

import android.app.Activity
import android.view.View
import androidx.media3.ui.PlayerView

/** Makes a details screen's inline player, with its poster and play icon, one tap target. */
object DetailsPlaybackTouch {
    fun attach(activity: Activity, onTap: () -> Unit) {
        val player = activity.findViewById<PlayerView>(R.id.mini_player_view)
        // Without its own controller the preview lets touches through to its card; the full
        // screen turns the controller back on while it shows.
        player.useController = false
        (player.parent as View).apply {
            isClickable = true
            isFocusable = true
            foreground = RemoteFocus.outline(activity)
            setOnClickListener { onTap() }
        }
    }
}
