/*
 * Runs the save callback on the main looper, first 10 seconds after each resume and then every 10
 * seconds as the tick reposts itself, until pause or destroy removes it.
 */
package com.belbenix.lpvision

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Saves playback progress every 10 seconds while the owner is resumed. */
class PlaybackHeartbeat(private val save: () -> Unit) : DefaultLifecycleObserver {
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            save()
            handler.postDelayed(this, 10_000L)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        // Clearing first keeps a second resume without a pause from running two loops at once.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, 10_000L)
    }

    override fun onPause(owner: LifecycleOwner) {
        handler.removeCallbacks(tick)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        handler.removeCallbacks(tick)
    }
}
