package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * Null when the JSON has no epg_listings key.
 */
data class ShortEpgResponse(
    @SerializedName("epg_listings") val epgListings: List<EpgListing>?
)
