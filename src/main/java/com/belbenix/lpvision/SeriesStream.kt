package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * Fields map to the provider's keys; everything but the id and name may be absent.
 */
data class SeriesStream(
    @SerializedName("series_id") val seriesId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("cover") val cover: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("added") val added: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?
)
