package com.belbenix.lpvision

/**
 * The panel's VPN rules for this device: its profiles, the one it assigns, and whether the user
 * may pick another or the app connects on its own.
 */
data class VpnPolicy(
    val profiles: List<VpnProfile>,
    val assignedProfileId: Int?,
    val allowChange: Boolean,
    val autoConnect: Boolean
) {
    /** The assigned profile's id, or null when it is none of the listed profiles. */
    val assigned: Int?
        get() = profiles.firstOrNull { it.id == assignedProfileId }?.id

    /** A listed choice counts only while changes are allowed; otherwise the assigned profile. */
    fun selected(choice: Int?): Int? =
        choice?.takeIf { id -> allowChange && profiles.any { it.id == id } } ?: assigned
}
