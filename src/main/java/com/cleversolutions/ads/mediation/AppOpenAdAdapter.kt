/*
 * CASAppOpen forwards its load, availability check and show to this interface, passing whether the
 * orientation is landscape and its immersive flag.
 */
package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

/**
 * One network's App Open ad.
 */
interface AppOpenAdAdapter {
    fun loadAd(context: Context, landscape: Boolean, loadCallback: LoadAdCallback?)

    fun isAdAvailable(): Boolean

    fun show(activity: Activity, adCallback: AdCallback?, immersiveMode: Boolean)
}
