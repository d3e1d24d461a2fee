package com.cleversolutions.ads

/**
 * Ad formats; the plugin bridge reads them by ordinal, the init call by [toFlag].
 */
enum class AdType(private val flag: Int) {
    Banner(1),
    Interstitial(2),
    Rewarded(4),
    None(0);

    fun toFlag(): Int = flag
}
