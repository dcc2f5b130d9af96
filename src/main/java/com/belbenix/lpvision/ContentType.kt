package com.belbenix.lpvision

/**
 * Names are stored in prefs and history JSON, so renaming a constant loses saved entries.
 */
enum class ContentType { LIVE, VOD, SERIES }
