package com.cleversolutions.ads

import android.content.Context
import kotlin.math.roundToInt

/**
 * Banner size in density-independent pixels. Sizes are equal when width, height and the adaptive
 * flag are.
 */
class AdSize private constructor(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean
) {
    fun widthPixels(context: Context): Int = toPixels(context, width)

    fun heightPixels(context: Context): Int = toPixels(context, height)

    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height && other.isAdaptive == isAdaptive

    override fun hashCode(): Int = (width * 31 + height) * 2 + if (isAdaptive) 1 else 0

    override fun toString(): String = "${width}x$height" + if (isAdaptive) " adaptive" else ""

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50, false)

        @JvmField
        val LEADERBOARD = AdSize(728, 90, false)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250, false)

        @JvmStatic
        fun getDefault(): AdSize = BANNER

        /**
         * The full screen width with the height of the standard banner that fits it.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val width = screenWidth(context)
            return AdSize(width, if (width >= LEADERBOARD.width) LEADERBOARD.height else BANNER.height, true)
        }

        /**
         * The leaderboard on screens wide enough for it, else the standard banner.
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize =
            if (screenWidth(context) >= LEADERBOARD.width) LEADERBOARD else BANNER

        private fun screenWidth(context: Context): Int {
            val metrics = context.resources.displayMetrics
            return (metrics.widthPixels / metrics.density).roundToInt()
        }

        private fun toPixels(context: Context, dp: Int): Int =
            (dp * context.resources.displayMetrics.density).roundToInt()
    }
}
