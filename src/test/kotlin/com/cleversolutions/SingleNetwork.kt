package com.cleversolutions

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.AdsSdk
import org.robolectric.util.ReflectionHelpers

/**
 * Initializes in demo mode with every waterfall set up from the shipped settings, then keeps only
 * the provider of [net] in each and enables [types] (flags of [AdType]). Network adapters are
 * created anew, so none is left waiting for a main looper message that an earlier test dropped.
 */
fun initializeWithOnly(activity: Activity, net: String, types: Int): MediationManager {
    ReflectionHelpers.getField<HashMap<String, MediationAdapter?>>(AdsSdk, "adapters").clear()
    var done = false
    val manager = CAS.initialize(activity, "demo", 0, true, object : OnInitializationListener {
        override fun onInitialization(success: Boolean, error: String?) {
            done = true
        }
    }) as AdManager
    await("initialized") { done }
    var ready = false
    CASHandler.post {
        val providers = manager.settingsData.providers
        val index = providers.indexOfFirst { it?.net == net }
        for (type in listOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)) {
            manager.waterfall(type)!!.setupProviders(intArrayOf(index), providers)
        }
        ready = true
    }
    await("single network") { ready }
    for (type in listOf(AdType.Banner, AdType.Interstitial, AdType.Rewarded)) {
        if (types and type.toFlag() != 0) manager.setEnabled(type, true)
    }
    return manager
}
