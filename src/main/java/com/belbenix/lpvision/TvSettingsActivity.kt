package com.belbenix.lpvision

/** TV variant that DeviceMode.route swaps in; SettingsScreen sizes itself from the screen width. */
class TvSettingsActivity : SettingsActivity()
