// Stand-in for the Kidoz SDK: the listener of a banner view.
package com.kidoz.sdk.api.ui_views.kidoz_banner

interface KidozBannerListener {
    fun onBannerViewAdded()

    fun onBannerReady()

    fun onBannerNoOffers()

    fun onBannerError(error: String?)

    fun onBannerClose()
}
