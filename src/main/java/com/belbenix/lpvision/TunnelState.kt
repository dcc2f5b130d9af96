package com.belbenix.lpvision

/**
 * The native engine reports states by ordinal, so the order must match it.
 */
enum class TunnelState {
    STARTING, RECONNECTING, CONNECTED, AUTH_FAILED, FAILED, DISCONNECTED, STOPPING;

    // A tunnel that is coming up, up, or still shutting down holds the VPN.
    val active: Boolean
        get() = this == STARTING || this == RECONNECTING || this == CONNECTED || this == STOPPING
}
