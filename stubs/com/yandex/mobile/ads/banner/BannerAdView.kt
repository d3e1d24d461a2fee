// Stand-in for the Yandex Mobile Ads SDK: a banner is a plain coloured view with the network's name.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.common.loadResult

class AdSize(val width: Int, val height: Int) {
    var isFlexible = false
        private set

    companion object {
        @JvmStatic
        fun flexibleSize(width: Int, height: Int) = AdSize(width, height).apply { isFlexible = true }
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: AdRequestError)

    fun onLeftApplication()

    fun onReturnedToApplication()
}

class BannerAdView(context: Context) : TextView(context) {
    private var blockId: String? = null
    private var listener: BannerAdEventListener? = null
    var adSize: AdSize? = null
        private set
    var isDestroyed = false
        private set

    init {
        text = "Yandex"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(204, 0, 0))
    }

    fun setBlockId(blockId: String) {
        this.blockId = blockId
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    /**
     * The request and its targeting are ignored, and any non-empty block id loads at once without
     * network traffic, unlike the SDK, which fetches an ad from its servers.
     */
    fun loadAd(request: AdRequest) {
        MobileAds.handler.post {
            if (isDestroyed) return@post
            val error = loadResult(blockId)
            if (error != null) listener?.onAdFailedToLoad(error) else listener?.onAdLoaded()
        }
    }

    /**
     * A tap leaves the application for the ad's page
     */
    fun click() {
        listener?.onLeftApplication()
    }

    fun destroy() {
        isDestroyed = true
        listener = null
    }
}
