package com.belbenix.lpvision

/**
 * Base of the sign-in, multi-screen and theme preview screens. It keeps them LocalizedActivity,
 * which ThemeManager casts screens to, and adds nothing they don't already get from it.
 */
open class VisionActivity : LocalizedActivity()
