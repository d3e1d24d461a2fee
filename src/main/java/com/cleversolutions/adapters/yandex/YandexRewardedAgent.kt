/*
 * Loads and shows Yandex rewarded ads for the mediation framework, with the same lifecycle as the
 * interstitial agent. onRequestMainThread builds a RewardedAd with the placement and targeting
 * options, starts the load and stores it in rewardedAd. isAdReady combines the base state, network
 * and the ad's isLoaded flag. The Yandex reward callback is reported as completion, and a failed
 * load, dismissal and disposal each destroy the ad and clear the field.
 */
package com.cleversolutions.adapters.yandex

import android.location.Location
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

internal class YandexRewardedAgent(
    private val placement: String
) : MediationAgent(), RewardedAdEventListener {

    private var rewardedAd: RewardedAd? = null

    override fun getVersionInfo(): String = MobileAds.getLibraryVersion()

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && rewardedAd != null
    }

    override fun isAdReady(): Boolean {
        // Checks run left to right, so the main-thread isLoaded check only happens when the base
        // state and network both pass.
        return super.isAdReady() && CASHandler.isNetworkConnected() && checkAdReadyMainThread()
    }

    override fun isAdReadyMainThread(): Boolean {
        return rewardedAd?.isLoaded ?: false
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(rewardedAd)
        // Clearing the field makes isAdCached false until a new request stores another ad.
        rewardedAd = null
        // 4 is the no fill error code
        if (error.code == 4) {
            onAdFailedToLoad("No Fill")
        } else onAdFailedToLoad(error.description)
    }

    override fun onAdDismissed() {
        // The ad is destroyed before onAdClosed, so a following request always builds a fresh
        // RewardedAd.
        destroyMainThread(rewardedAd)
        rewardedAd = null
        onAdClosed()
    }

    override fun onLeftApplication() {
        // Leaving the app counts as a click, and returning needs no action.
        onAdClicked()
    }

    override fun onReturnedToApplication() = Unit

    override fun onRewarded(reward: Reward) {
        // The reward amount and type are ignored; any reward marks the view as completed.
        onAdCompleted()
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedAd) {
            target.destroy()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val ad = RewardedAd(contextService.context)
        ad.setBlockId(placement)
        ad.setRewardedAdEventListener(this)
        val adRequestBuilder = AdRequest.Builder()
        val targetingOptions: TargetingOptions = CAS.getTargetingOptions()
        if (targetingOptions.age > 0) {
            adRequestBuilder.setAge(targetingOptions.age.toString())
        }
        when (targetingOptions.gender) {
            1 -> adRequestBuilder.setGender("male")
            2 -> adRequestBuilder.setGender("female")
        }
        val location: Location? = targetingOptions.location
        if (location != null) {
            adRequestBuilder.setLocation(location)
        }
        ad.loadAd(adRequestBuilder.build())
        // Stored once loading has started, and isAdReadyMainThread turns true only after Yandex
        // sets isLoaded.
        rewardedAd = ad
    }

    override fun showAd() {
        // Expects an ad stored by onRequestMainThread; with none, !! throws NullPointerException.
        rewardedAd!!.show()
    }

}
