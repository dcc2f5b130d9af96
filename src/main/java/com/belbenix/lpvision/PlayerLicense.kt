/*
 * Turns a license status into a display caption and picks which linked account to offer for
 * activation.
 */
package com.belbenix.lpvision

import android.content.Context
import java.text.DateFormat
import java.util.Date

data class PlayerLicense(
    val status: String? = null,
    val trial_until: Long? = null
) {
    /**
     * A "testing" status without trial_until, or any status not listed here, gives null.
     */
    fun caption(context: Context): String? = when (status) {
        "paid" -> context.getString(R.string.player_activated)
        "testing" -> trial_until?.let {
            context.getString(
                R.string.player_trial_until,
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it * 1000))
            )
        }
        "expired" -> context.getString(R.string.player_trial_expired)
        else -> null
    }
}

/**
 * Picks an account with an expired license first, then any account with a license, then the first
 * account; an empty list gives null.
 */
fun List<LinkedAccount>.activationCandidate(): LinkedAccount? =
    firstOrNull { it.player_license?.status == "expired" }
        ?: firstOrNull { it.player_license != null }
        ?: firstOrNull()
