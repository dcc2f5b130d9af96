package com.belbenix.lpvision

/** TV variant that DeviceMode.route swaps in; the progress screen is the same on both. */
class TvSplashActivity : SplashActivity()
