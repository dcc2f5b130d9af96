/*
 * Gson model for a login reply holding nullable user and server sections.
 */
package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo?,
    @SerializedName("server_info") val serverInfo: ServerInfo?
)
