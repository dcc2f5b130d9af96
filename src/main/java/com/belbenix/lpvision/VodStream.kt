package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * Fields map to the provider's keys; everything but the id and name may be absent.
 */
data class VodStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("rating") val rating: String?,
    @SerializedName("added") val added: String?,
    @SerializedName("backdrop_path") val backdropPath: List<String>?
)
