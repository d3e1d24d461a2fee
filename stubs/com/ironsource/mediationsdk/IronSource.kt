// Stand-in for the IronSource SDK (com.ironsource.mediationsdk), which cannot be had here: only the
// members the adapter calls. Initialization succeeds; demand-only interstitial and rewarded ads
// load for any instance id, an empty id is no fill; no network traffic.
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Targeting of the user that the ads are requested for
 */
class IronSourceSegment {
    var age = 0
        private set
    var gender: String? = null
        private set

    fun setAge(age: Int) {
        this.age = age
    }

    fun setGender(gender: String) {
        this.gender = gender
    }
}

object IronSource {
    enum class AD_UNIT { BANNER, INTERSTITIAL, REWARDED_VIDEO }

    /**
     * The error of a load with an empty instance id or app key: no fill
     */
    internal const val NO_FILL = 509

    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    private var rewardedListener: ISDemandOnlyRewardedVideoListener? = null
    private val readyInterstitials = Collections.synchronizedSet(HashSet<String>())
    private val readyRewarded = Collections.synchronizedSet(HashSet<String>())

    /**
     * The app key of the last init of banners
     */
    @Volatile
    internal var bannerAppKey = ""

    val metaData = ConcurrentHashMap<String, String>()

    @Volatile
    var consent: Boolean? = null
        private set

    var isAdaptersDebug = false
        private set

    var logListener: LogListener? = null
        private set

    var segment: IronSourceSegment? = null
        private set

    @JvmStatic
    fun init(activity: Activity, appKey: String, vararg adUnits: AD_UNIT) {
        if (AD_UNIT.BANNER in adUnits) bannerAppKey = appKey
    }

    @JvmStatic
    fun initISDemandOnly(context: Context, appKey: String, vararg adUnits: AD_UNIT) {
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    @JvmStatic
    fun setConsent(consent: Boolean) {
        this.consent = consent
    }

    @JvmStatic
    fun setAdaptersDebug(enabled: Boolean) {
        isAdaptersDebug = enabled
    }

    @JvmStatic
    fun setLogListener(listener: LogListener) {
        logListener = listener
    }

    @JvmStatic
    fun setSegment(segment: IronSourceSegment) {
        this.segment = segment
    }

    @JvmStatic
    fun onPause(activity: Activity) {
    }

    @JvmStatic
    fun onResume(activity: Activity) {
    }

    @JvmStatic
    fun setISDemandOnlyInterstitialListener(listener: ISDemandOnlyInterstitialListener) {
        interstitialListener = listener
    }

    @JvmStatic
    fun setISDemandOnlyRewardedVideoListener(listener: ISDemandOnlyRewardedVideoListener) {
        rewardedListener = listener
    }

    @JvmStatic
    fun loadISDemandOnlyInterstitial(activity: Activity, instanceId: String) {
        handler.post {
            if (instanceId.isEmpty()) {
                interstitialListener?.onInterstitialAdLoadFailed(instanceId, noFill())
            } else {
                readyInterstitials += instanceId
                interstitialListener?.onInterstitialAdReady(instanceId)
            }
        }
    }

    @JvmStatic
    fun isISDemandOnlyInterstitialReady(instanceId: String): Boolean = instanceId in readyInterstitials

    @JvmStatic
    fun showISDemandOnlyInterstitial(instanceId: String) {
        val ready = readyInterstitials.remove(instanceId)
        handler.post {
            val listener = interstitialListener ?: return@post
            if (!ready) return@post listener.onInterstitialAdShowFailed(instanceId, noFill())
            listener.onInterstitialAdOpened(instanceId)
            // The stub never calls onInterstitialAdClicked. The SDK reports a click when the user
            // taps the ad.
            handler.post { listener.onInterstitialAdClosed(instanceId) }
        }
    }

    @JvmStatic
    fun loadISDemandOnlyRewardedVideo(activity: Activity, instanceId: String) {
        handler.post {
            if (instanceId.isEmpty()) {
                rewardedListener?.onRewardedVideoAdLoadFailed(instanceId, noFill())
            } else {
                readyRewarded += instanceId
                rewardedListener?.onRewardedVideoAdLoadSuccess(instanceId)
            }
        }
    }

    @JvmStatic
    fun isISDemandOnlyRewardedVideoAvailable(instanceId: String): Boolean = instanceId in readyRewarded

    @JvmStatic
    fun showISDemandOnlyRewardedVideo(instanceId: String) {
        val ready = readyRewarded.remove(instanceId)
        handler.post {
            val listener = rewardedListener ?: return@post
            if (!ready) return@post listener.onRewardedVideoAdShowFailed(instanceId, noFill())
            listener.onRewardedVideoAdOpened(instanceId)
            // The stub never calls onRewardedVideoAdClicked, which the SDK reports on a tap. Here
            // the reward always comes after opened and before closed.
            handler.post {
                listener.onRewardedVideoAdRewarded(instanceId)
                handler.post { listener.onRewardedVideoAdClosed(instanceId) }
            }
        }
    }

    @JvmStatic
    fun createBanner(activity: Activity, size: ISBannerSize) = IronSourceBannerLayout(activity, size)

    /**
     * An empty placement name loads the default placement; without an app key there is no fill.
     */
    @JvmStatic
    fun loadBanner(layout: IronSourceBannerLayout, placementName: String) {
        handler.post {
            if (layout.isDestroyed) return@post
            val listener = layout.listener ?: return@post
            if (bannerAppKey.isEmpty()) listener.onBannerAdLoadFailed(noFill())
            else listener.onBannerAdLoaded()
        }
    }

    @JvmStatic
    fun destroyBanner(layout: IronSourceBannerLayout) {
        layout.destroy()
    }

    private fun noFill() = IronSourceError(NO_FILL, "No fill: the id is empty")
}
