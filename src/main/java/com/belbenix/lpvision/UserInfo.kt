package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

/**
 * Sign-in only goes on when status reads "Active".
 */
data class UserInfo(
    @SerializedName("status") val status: String?
)
