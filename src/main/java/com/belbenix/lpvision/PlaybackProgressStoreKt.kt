@file:JvmName("PlaybackProgressStoreKt")

package com.belbenix.lpvision

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.showResumePlaybackDialog(
    positionMs: Long,
    onContinue: () -> Unit,
    onFromStart: () -> Unit
) {
    // Cancelling the dialog, for example with back, counts as starting over rather than leaving
    // playback undecided.
    VisionDialogs.builder(this)
        .setTitle(R.string.l10n_resume_question)
        .setMessage(
            tr(
                R.string.l10n_resume_message,
                PlaybackProgressStore.formatResumeLabel(positionMs)
            )
        )
        .setPositiveButton(R.string.l10n_continue) { _, _ -> onContinue() }
        .setNegativeButton(R.string.l10n_start_over) { _, _ -> onFromStart() }
        .setOnCancelListener { onFromStart() }
        .setCancelable(true)
        .show()
}
