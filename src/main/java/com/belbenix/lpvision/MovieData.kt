/*
 * Gson model for a movie stream's id, file extension and name.
 */
package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

data class MovieData(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("container_extension") val containerExtension: String?,
    @SerializedName("name") val name: String?
)
