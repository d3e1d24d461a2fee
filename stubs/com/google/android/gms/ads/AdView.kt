// Stand-in for the Google Mobile Ads SDK: a banner view that, once loaded, holds a plain coloured
// view with the network's name.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * The stand-in's adaptive banner: the leaderboard height where it fits, else the banner's.
         */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, if (width >= LEADERBOARD.width) LEADERBOARD.height else BANNER.height)
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError?) {}

    open fun onAdOpened() {}

    open fun onAdClicked() {}

    open fun onAdClosed() {}
}

class AdView(context: Context) : FrameLayout(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var isDestroyed = false

    fun loadAd(request: AdRequest) {
        MobileAds.handler.post {
            if (isDestroyed) return@post
            val error = loadResult(adUnitId)
            if (error != null) {
                adListener?.onAdFailedToLoad(error)
                return@post
            }
            if (childCount == 0) {
                addView(TextView(context).apply {
                    text = "AdMob"
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    setBackgroundColor(Color.rgb(66, 133, 244))
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
            adListener?.onAdLoaded()
        }
    }

    /**
     * The stand-in does not refresh, so pause and resume have nothing to stop or start.
     */
    fun pause() = Unit

    fun resume() = Unit

    fun destroy() {
        isDestroyed = true
        adListener = null
    }
}
