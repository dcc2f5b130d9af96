/*
 * Holds one live channel as parsed by Gson, with JSON keys mapped to Kotlin properties.
 */
package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

data class LiveStream(
    @SerializedName("name") val name: String,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String? = null,
    @SerializedName("category_id") val categoryId: String? = null
)
