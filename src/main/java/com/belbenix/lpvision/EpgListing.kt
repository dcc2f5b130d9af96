/*
 * Gson model for one programme-guide entry. Every field is nullable because any key may be
 * missing, and start and end stay raw strings.
 */
package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

data class EpgListing(
  @SerializedName("id") val id: String?,
  @SerializedName("epg_id") val epgId: String?,
  @SerializedName("title") val title: String?,
  @SerializedName("start") val start: String?,
  @SerializedName("end") val end: String?,
  @SerializedName("description") val description: String?,
  @SerializedName("start_timestamp") val startTimestamp: Long?,
  @SerializedName("stop_timestamp") val stopTimestamp: Long?,
)
