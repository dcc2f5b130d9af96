package com.belbenix.lpvision

/**
 * Shape of one published build.
 */
data class AppRelease(
    val id: String = "",
    val package_name: String = "",
    val version_code: Long = 0L,
    val version_name: String = "",
    val size_bytes: Long = 0L,
    val sha256: String = "",
    val mandatory: Boolean = false,
    val notes: String = "",
    val apk_url: String = "",
)
