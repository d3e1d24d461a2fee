// Stand-in for the IronSource SDK: the listeners of banner and demand-only ads; the demand-only
// ones name the instance id of the ad in each call.
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.logger.IronSourceError

interface BannerListener {
    fun onBannerAdLoaded()

    fun onBannerAdLoadFailed(error: IronSourceError?)

    fun onBannerAdClicked()

    fun onBannerAdScreenPresented()

    fun onBannerAdScreenDismissed()

    fun onBannerAdLeftApplication()
}

interface ISDemandOnlyInterstitialListener {
    fun onInterstitialAdReady(adId: String?)

    fun onInterstitialAdLoadFailed(adId: String?, error: IronSourceError?)

    fun onInterstitialAdOpened(adId: String?)

    fun onInterstitialAdClosed(adId: String?)

    fun onInterstitialAdShowFailed(adId: String?, error: IronSourceError?)

    fun onInterstitialAdClicked(adId: String?)
}

interface ISDemandOnlyRewardedVideoListener {
    fun onRewardedVideoAdLoadSuccess(adId: String?)

    fun onRewardedVideoAdLoadFailed(adId: String?, error: IronSourceError?)

    fun onRewardedVideoAdOpened(adId: String?)

    fun onRewardedVideoAdClosed(adId: String?)

    fun onRewardedVideoAdShowFailed(adId: String?, error: IronSourceError?)

    fun onRewardedVideoAdClicked(adId: String?)

    fun onRewardedVideoAdRewarded(adId: String?)
}
