package com.belbenix.lpvision

import androidx.lifecycle.ViewModel

/**
 * Outlives rotation but not process death, so VpnSettingsActivity restores saved flags only for
 * the account tag kept here.
 */
class VpnRotationState : ViewModel() {
    var accountTag: String? = null
}
