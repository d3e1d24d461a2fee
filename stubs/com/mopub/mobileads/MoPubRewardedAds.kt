// Stand-in for the MoPub SDK: rewarded ads by ad unit id, with one listener for all of them; a
// loaded ad reports started, the reward, then closed.
package com.mopub.mobileads

import android.app.Activity
import android.location.Location
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import java.lang.ref.WeakReference

/**
 * Fills depend on the ad unit id alone, and the request parameters given to loadRewardedAd are
 * ignored here.
 */
interface MoPubRewardedAdListener {
    fun onRewardedAdLoadSuccess(adUnitId: String)

    fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode)

    fun onRewardedAdStarted(adUnitId: String)

    fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode)

    fun onRewardedAdClicked(adUnitId: String)

    fun onRewardedAdClosed(adUnitId: String)

    fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward)
}

class MoPubRewardedAdManager {
    class RequestParameters(val keywords: String?, val userDataKeywords: String?, val location: Location?)

    companion object {
        /**
         * The activity that rewarded ads show over
         */
        @Volatile
        private var activity = WeakReference<Activity?>(null)

        @JvmStatic
        fun updateActivity(activity: Activity) {
            // The stored activity is never read in this stub, whereas MoPub shows rewarded ads
            // over it.
            this.activity = WeakReference(activity)
        }
    }
}

object MoPubRewardedAds {
    @Volatile
    private var listener: MoPubRewardedAdListener? = null

    private val loaded: MutableSet<String> = HashSet()

    @JvmStatic
    fun setRewardedAdListener(listener: MoPubRewardedAdListener?) {
        this.listener = listener
    }

    @JvmStatic
    fun loadRewardedAd(adUnitId: String, parameters: MoPubRewardedAdManager.RequestParameters?) {
        MoPub.handler.post {
            val error = loadError(adUnitId)
            if (error != null) {
                listener?.onRewardedAdLoadFailure(adUnitId, error)
            } else {
                synchronized(loaded) { loaded += adUnitId }
                listener?.onRewardedAdLoadSuccess(adUnitId)
            }
        }
    }

    @JvmStatic
    fun hasRewardedAd(adUnitId: String): Boolean = synchronized(loaded) { adUnitId in loaded }

    @JvmStatic
    fun showRewardedAd(adUnitId: String) {
        check(synchronized(loaded) { loaded.remove(adUnitId) }) { "Rewarded ad is not loaded" }
        MoPub.handler.post {
            listener?.onRewardedAdStarted(adUnitId)
            MoPub.handler.post {
                // The reward is fixed here, unlike MoPub, which reports the reward set up for the
                // ad unit.
                listener?.onRewardedAdCompleted(setOf(adUnitId), MoPubReward("reward", 1))
                MoPub.handler.post { listener?.onRewardedAdClosed(adUnitId) }
            }
        }
    }
}
