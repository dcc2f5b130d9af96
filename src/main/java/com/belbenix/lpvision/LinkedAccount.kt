/*
 * Holds one linked account's login details as read from JSON, with a check against size and format
 * limits and a text form that leaves the credentials out.
 */
package com.belbenix.lpvision

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class LinkedAccount(
    val id: Int = 0,
    val username: String = "",
    val password: String = "",
    val dns: String = "",
    val server_name: String = "",
    val expiry_date: String? = null,
    val player_license: PlayerLicense? = null,
) {
    /**
     * Requires a positive id, a non-blank username and a non-empty password of at most 100
     * characters each, and a dns of at most 255 characters that parses as an HTTP or HTTPS URL.
     * Expiry and license are not checked.
     */
    fun valid() = id > 0 && username.isNotBlank() && username.length <= 100 && password.isNotEmpty() && password.length <= 100 && dns.length <= 255 && dns.toHttpUrlOrNull() != null && server_name.length <= 255

    override fun toString() = "LinkedAccount(id=$id, credentials=redacted)"
}
