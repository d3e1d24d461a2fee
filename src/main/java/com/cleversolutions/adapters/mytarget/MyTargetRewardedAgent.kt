package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd

/**
 * Loads and shows a myTarget rewarded ad for one fixed slot, in the same lifecycle as the
 * interstitial agent. requestAd hands off to the main thread, which destroys any earlier ad,
 * builds a targeted RewardedAd and loads it. SDK callbacks forward load, failure, show, click,
 * close and reward events to the mediation base class. disposeAd destroys the ad on the main
 * thread and clears the field.
 */
class MyTargetRewardedAgent(private val slotId: Int) : MediationAgent(),
    RewardedAd.RewardedAdListener {

    private var rewardedAd: RewardedAd? = null

    override fun getVersionInfo(): String =
        "5.13.1"

    override fun isAdCached(): Boolean {
        return super.isAdCached() && rewardedAd != null
    }

    override fun isAdReady(): Boolean {
        // Ready only once the SDK has filled adSource for the loaded ad.
        return super.isAdReady() && rewardedAd?.adSource != null
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd() {
        // Must only be called while rewardedAd is set; otherwise the non-null assertion throws.
        rewardedAd!!.show(findActivity())
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun onRequestMainThread() {
        try {
            // Destroy errors are logged so the new request still goes ahead.
            rewardedAd?.destroy()
        } catch (e: Throwable) {
            warning("On destroy error: $e")
        }

        val rewarded = RewardedAd(slotId, contextService.context)
        rewarded.setListener(this)
        rewarded.setMediationEnabled(false) // Without mediation

        val customParams = rewarded.customParams
        val targeting = CAS.getTargetingOptions()
        customParams.age = targeting.age // Age user set for targeting
        customParams.gender = when (targeting.gender) {
            1 -> 1    // Male
            2 -> 2    // Female
            else -> -1          // Unspecified
        }

        // The field is set before load so that later show and dispose calls act on this ad.
        rewardedAd = rewarded
        rewarded.load()
    }

    override fun onLoad(ad: RewardedAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        onAdFailedToLoad(reason)
    }

    override fun onDisplay(ad: RewardedAd) {
        onAdShown()
    }

    override fun onClick(ad: RewardedAd) {
        onAdClicked()
    }

    override fun onDismiss(ad: RewardedAd) {
        onAdClosed()
    }

    /**
     * Completion is reported only from the SDK's reward callback, separately from onDismiss.
     */
    override fun onReward(reward: Reward, ad: RewardedAd) {
        //Now the user is rewarded
        onAdCompleted()
    }

    /**
     * Called on the main thread through destroyMainThread; only RewardedAd targets are destroyed.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedAd) {
            target.destroy()
        }
    }
}
