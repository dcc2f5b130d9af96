/*
 * Gson model of a series response: nullable info plus episode lists grouped under string keys.
 */
package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

data class SeriesInfoResponse(
    @SerializedName("info") val info: SeriesInfo?,
    @SerializedName("episodes") val episodes: Map<String, List<Episode>>?
)
