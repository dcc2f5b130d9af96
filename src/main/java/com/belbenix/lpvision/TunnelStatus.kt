package com.belbenix.lpvision

/**
 * Which account and profile the tunnel belongs to; the defaults mean no tunnel.
 */
data class TunnelStatus(
    val accountTag: String? = null,
    val profileId: Int? = null,
    val state: TunnelState = TunnelState.DISCONNECTED
)
