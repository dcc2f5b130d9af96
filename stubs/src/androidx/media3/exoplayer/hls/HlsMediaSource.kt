/*
 * Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which no registry
 * reachable here serves. The player looks its factory up by name when a stream is an .m3u8
 * playlist; this one hands the playlist to the progressive source, which can't read it, so the
 * player reports a source error as it would for any unreadable stream. It plays no HLS.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

@UnstableApi
class HlsMediaSource private constructor() {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply { progressive.setDrmSessionManagerProvider(provider) }

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = apply { progressive.setLoadErrorHandlingPolicy(policy) }

        override fun getSupportedTypes() = intArrayOf(androidx.media3.common.C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = progressive.createMediaSource(mediaItem)
    }
}
