package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.internal.AdsSdk

/**
 * An App Open ad of the ad unit [adUnitId], which the AdMob network loads and shows: the app
 * loads it with [loadAd] and shows it with [show], for example when it comes to the foreground.
 *
 * @throws UnsupportedOperationException when the AdMob adapter is not in the build
 */
class CASAppOpen(val adUnitId: String) {
    private val adapter: AppOpenAdAdapter = AdsSdk.getAdapter(NETWORK)?.initAppOpenAd(adUnitId, this)
        ?: throw UnsupportedOperationException("$NETWORK adapter not found")

    /**
     * Shows the ad in immersive mode
     */
    var isImmersiveMode = false

    /**
     * Loads an ad for the orientation of [context]; [callback] is told the result.
     */
    fun loadAd(context: Context, callback: LoadAdCallback?) {
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        adapter.loadAd(context, landscape, callback)
    }

    /**
     * @return true when a loaded ad waits to be shown
     */
    fun isAdAvailable(): Boolean = adapter.isAdAvailable()

    /**
     * Shows the loaded ad once; [callback] is told shown, or show failed, then closed.
     */
    fun show(activity: Activity, callback: AdCallback?) {
        adapter.show(activity, callback, isImmersiveMode)
    }

    private companion object {
        const val NETWORK = "AdMob"
    }
}
