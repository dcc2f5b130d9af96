/*
 * Result of a MAC-based account check, carrying login details when active. denied builds an
 * inactive reply with only message, registered and blocked set.
 */
package com.belbenix.lpvision

data class MacResponse(
    val active: Boolean,
    val message: String?,
    val username: String?,
    val password: String?,
    val dns: String?,
    val registered: Boolean? = null,
    val blocked: Boolean = false
) {
    companion object {
        fun denied(message: String, registered: Boolean?, blocked: Boolean) =
            MacResponse(false, message, null, null, null, registered, blocked)
    }
}
