/*
 * A VPN profile as the panel lists it: an id and a display name.
 */
package com.belbenix.lpvision

data class VpnProfile(
    val id: Int,
    val name: String
)
