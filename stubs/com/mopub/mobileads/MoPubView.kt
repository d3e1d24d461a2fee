// Stand-in for the MoPub SDK: a banner is a plain coloured view with the network's name.
package com.mopub.mobileads

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.view.Gravity
import android.widget.TextView
import com.mopub.common.MoPub

class MoPubView(context: Context) : TextView(context) {
    interface BannerAdListener {
        fun onBannerLoaded(view: MoPubView)

        fun onBannerFailed(view: MoPubView?, error: MoPubErrorCode?)

        fun onBannerClicked(view: MoPubView?)

        fun onBannerExpanded(view: MoPubView?)

        fun onBannerCollapsed(view: MoPubView?)
    }

    private var listener: BannerAdListener? = null
    private var userDataKeywords: String? = null
    private var isDestroyed = false

    var adUnitId = ""
    var keywords: String? = null

    /**
     * The size in dp of the loaded creative
     */
    var adWidth = 0
        private set
    var adHeight = 0
        private set

    init {
        text = "MoPub"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(230, 110, 20))
    }

    fun setBannerAdListener(listener: BannerAdListener?) {
        this.listener = listener
    }

    fun setUserDataKeywords(keywords: String?) {
        userDataKeywords = keywords
    }

    fun setAutorefreshEnabled(enabled: Boolean) {}

    fun setTesting(testing: Boolean) {}

    fun loadAd() {
        MoPub.handler.post {
            if (isDestroyed) return@post
            val error = loadError(adUnitId)
            if (error != null) {
                listener?.onBannerFailed(this, error)
            } else {
                val size = creativeSizes[adUnitId]
                adWidth = size?.x ?: 0
                adHeight = size?.y ?: 0
                listener?.onBannerLoaded(this)
            }
        }
    }

    fun destroy() {
        isDestroyed = true
        listener = null
    }

    companion object {
        /**
         * The creative size (width, height in dp) that an ad unit serves, as its owner sets it up;
         * a unit not listed serves a creative of no fixed size, reported as 0 by 0.
         */
        val creativeSizes: MutableMap<String, Point> = HashMap()
    }
}
