package com.cleversolutions.ads

/**
 * Banner position in the screen; the plugin bridge reads them by ordinal.
 */
enum class AdPosition {
    TopCenter,
    TopLeft,
    TopRight,
    BottomCenter,
    BottomLeft,
    BottomRight,
    Undefined
}
