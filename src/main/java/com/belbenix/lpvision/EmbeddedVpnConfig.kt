/*
 * Holds VPN configuration text with its username and password.
 */
package com.belbenix.lpvision

class EmbeddedVpnConfig(
    val text: String,
    val username: String,
    val password: String
)
