// Stand-in for the Start.io SDK: a full-screen ad that loads for a usable app id and reports
// displayed, the video completed for rewarded ads, then hidden.
package com.startapp.sdk.adsbase

import android.content.Context
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener
import com.startapp.sdk.adsbase.model.AdPreferences

open class Ad {
    /**
     * Why the last load failed, or null
     */
    var errorMessage: String? = null
        internal set
}

class StartAppAd(private var context: Context) : Ad() {
    enum class AdMode { AUTOMATIC, REWARDED_VIDEO }

    private var mode = AdMode.AUTOMATIC
    private var videoListener: VideoListener? = null

    var isReady = false
        private set

    fun setContext(context: Context) {
        this.context = context
    }

    fun setVideoListener(listener: VideoListener?) {
        videoListener = listener
    }

    fun loadAd(mode: AdMode, prefs: AdPreferences, listener: AdEventListener) {
        this.mode = mode
        StartAppSDK.handler.post {
            errorMessage = loadError()
            isReady = errorMessage == null
            if (isReady) listener.onReceiveAd(this) else listener.onFailedToReceiveAd(this)
        }
    }

    fun showAd(tag: String?, listener: AdDisplayListener) {
        check(isReady) { "Ad is not loaded" }
        isReady = false
        StartAppSDK.handler.post {
            listener.adDisplayed(this)
            StartAppSDK.handler.post {
                if (mode == AdMode.REWARDED_VIDEO) videoListener?.onVideoCompleted()
                StartAppSDK.handler.post { listener.adHidden(this) }
            }
        }
    }

    companion object {
        /**
         * The stand-in has no splash screen, so this changes nothing.
         */
        @JvmStatic
        fun disableSplash() = Unit

        /**
         * The stand-in asks for no consent, so this changes nothing.
         */
        @JvmStatic
        fun enableConsent(context: Context, enabled: Boolean) = Unit
    }
}
