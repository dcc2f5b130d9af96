package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * One page of now-playing movies; each result is kept as its raw JSON fields.
 */
data class TmdbResponse(
    @SerializedName("page") val page: Int?,
    @SerializedName("results") val results: List<Map<String, Any?>>?
)
