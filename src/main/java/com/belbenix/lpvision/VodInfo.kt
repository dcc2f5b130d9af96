package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * The info block of get_vod_info; every field is nullable because any key may be missing.
 */
data class VodInfo(
    @SerializedName("plot") val plot: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("releasedate") val releaseDate: String?,
    @SerializedName("rating") val rating: String?
)
