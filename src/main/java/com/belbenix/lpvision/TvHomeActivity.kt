package com.belbenix.lpvision

/** TV variant that DeviceMode.route swaps in; HomeScreen picks its layout from the orientation. */
class TvHomeActivity : HomeActivity()
