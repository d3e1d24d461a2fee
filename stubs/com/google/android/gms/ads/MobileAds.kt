// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which cannot be had here:
// only the members the adapter calls; initialization succeeds, no network traffic.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    private var requestConfiguration = RequestConfiguration.Builder().build()

    @JvmStatic
    fun getRequestConfiguration(): RequestConfiguration = requestConfiguration

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        requestConfiguration = configuration
    }

    /**
     * The stand-in has no mediation adapters of its own to start.
     */
    @JvmStatic
    fun disableMediationAdapterInitialization(context: Context) = Unit

    /**
     * The stand-in plays no sound.
     */
    @JvmStatic
    fun setAppMuted(muted: Boolean) = Unit

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        handler.post { listener.onInitializationComplete(object : InitializationStatus {}) }
    }
}

/**
 * The stand-in's load rule: an ad unit id is needed, an empty one is no fill.
 */
internal fun loadResult(adUnitId: String?): LoadAdError? =
    if (adUnitId.isNullOrEmpty()) LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")
    else null
