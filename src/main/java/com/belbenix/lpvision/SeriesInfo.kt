/*
 * Gson model for a series' details, where every field is nullable, so a missing JSON key leaves
 * null and backdrop_path maps to a list of strings.
 */
package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

data class SeriesInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("plot") val plot: String?,
    @SerializedName("cast") val cast: String?,
    @SerializedName("director") val director: String?,
    @SerializedName("genre") val genre: String?,
    @SerializedName("releaseDate") val releaseDate: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?
)
