package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * One entry of a season in get_series_info; any field may be missing.
 */
data class Episode(
    @SerializedName("id") val id: String?,
    @SerializedName("episode_num") val episodeNum: Int?,
    @SerializedName("container_extension") val containerExtension: String?
)
