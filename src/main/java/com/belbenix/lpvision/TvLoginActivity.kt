package com.belbenix.lpvision

/** TV variant that DeviceMode.route swaps in; the screen itself follows DeviceMode.isTv. */
class TvLoginActivity : LoginActivity()
