/*
 * Exception carrying a string resource id for the panel error message.
 */
package com.belbenix.lpvision

class VpnPanelError(val label: Int) : Exception()
