/*
 * Maps network names to adapter instances. Each adapter is created by reflection from a fixed
 * class-name table the first time it is asked for, and the result is cached, null included.
 * forEachAdapter copies the non-null adapters under the same lock as getAdapter, then runs the
 * action outside the lock and logs each adapter's exception.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter

/**
 * The registry of network adapters: each is created by its class name on first use, and is
 * absent when that class is not in the build.
 */
internal object AdsSdk {
    interface AdEventListener {
        fun onAdShown(net: String, type: AdType)

        fun safeLogEvent(message: String)
    }

    private val adapterClasses = mapOf(
        "AdMob" to "com.cleversolutions.adapters.admob.AdMobMediationAdapter",
        "FairBid" to "com.cleversolutions.adapters.fairbid.FairBidAdapter",
        "IronSource" to "com.cleversolutions.adapters.ironsource.IronSourceAdapter",
        "Kidoz" to "com.cleversolutions.adapters.kidoz.KidozAdapter",
        "Mintegral" to "com.cleversolutions.adapters.mintegral.MintegralAdapter",
        "MoPub" to "com.cleversolutions.adapters.mopub.MoPubAdapter",
        "myTarget" to "com.cleversolutions.adapters.mytarget.MyTargetAdapter",
        "StartApp" to "com.cleversolutions.adapters.startio.StartAppAdapter",
        "Yandex" to "com.cleversolutions.adapters.yandex.YandexAdapter"
    )

    private val adapters = HashMap<String, MediationAdapter?>()

    /**
     * Receives shown ads and log lines of every waterfall when set
     */
    @Volatile
    var adEventListener: AdEventListener? = null

    val isLogEnabled: Boolean get() = CASLogger.isDebugEnabled()

    @Synchronized
    fun getAdapter(net: String): MediationAdapter? {
        // containsKey is checked instead of a null test, so a network whose adapter failed to load
        // is not tried again.
        if (adapters.containsKey(net)) return adapters[net]
        // A name missing from the table also gives null, and that null is cached the same way.
        val adapter = adapterClasses[net]?.let { className ->
            try {
                // Needs an accessible no-argument constructor; any other failure is logged and
                // cached as null.
                Class.forName(className).getDeclaredConstructor().newInstance() as MediationAdapter
            } catch (e: ClassNotFoundException) {
                null
            } catch (e: Throwable) {
                Log.e("CAS", "Catched create adapter $net", e)
                null
            }
        }
        adapters[net] = adapter
        return adapter
    }

    fun forEachAdapter(action: (MediationAdapter) -> Unit) {
        val list = synchronized(this) { adapters.values.filterNotNull() }
        for (adapter in list) {
            try {
                action(adapter)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched adapter ${adapter.net}", e)
            }
        }
    }
}

