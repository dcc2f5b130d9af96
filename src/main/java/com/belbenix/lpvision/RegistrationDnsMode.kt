/*
 * Decides whether sign-in hides the DNS field or labels it plainly or optionally.
 */
package com.belbenix.lpvision

internal enum class RegistrationDnsMode {
    LISTED,
    PRIVATE,
    BOTH
}
