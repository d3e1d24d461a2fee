// Stand-in for the Start.io SDK: a banner is a plain coloured view with the network's name.
package com.startapp.sdk.ads.banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.loadError
import com.startapp.sdk.adsbase.model.AdPreferences

interface BannerListener {
    fun onReceiveAd(banner: View?)

    fun onFailedToReceiveAd(banner: View?)

    fun onImpression(banner: View?)

    fun onClick(banner: View?)
}

open class BannerBase(
    context: Context,
    val adPreferences: AdPreferences,
    private val listener: BannerListener
) : TextView(context) {
    /**
     * Why the last load failed, or null
     */
    var errorMessage: String? = null
        private set

    init {
        text = "Start.io"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0, 150, 136))
    }

    /**
     * Loads an ad of [width] by [height] dp
     */
    fun loadAd(width: Int, height: Int) {
        StartAppSDK.handler.post {
            errorMessage = loadError()
            if (errorMessage == null) listener.onReceiveAd(this) else listener.onFailedToReceiveAd(this)
        }
    }
}

class Banner(context: Context, prefs: AdPreferences, listener: BannerListener) :
    BannerStandard(context, prefs, listener)

class Mrec(context: Context, prefs: AdPreferences, listener: BannerListener) :
    BannerStandard(context, prefs, listener)
