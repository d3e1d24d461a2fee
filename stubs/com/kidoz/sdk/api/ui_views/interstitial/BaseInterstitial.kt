// Stand-in for the Kidoz SDK: the listeners of its full-screen ads.
package com.kidoz.sdk.api.ui_views.interstitial

abstract class BaseInterstitial {
    interface IOnInterstitialEventListener {
        fun onClosed()

        fun onOpened()

        fun onReady()

        fun onLoadFailed()

        fun onNoOffers()
    }

    interface IOnInterstitialRewardedEventListener {
        fun onRewardReceived()

        fun onRewardedStarted()
    }
}
