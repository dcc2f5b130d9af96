package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * Both blocks stay null when their key is absent from the JSON.
 */
data class VodInfoResponse(
    @SerializedName("info") val info: VodInfo?,
    @SerializedName("movie_data") val movieData: MovieData?
)
