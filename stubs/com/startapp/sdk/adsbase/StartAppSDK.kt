// Stand-in for the Start.io SDK (com.startapp.sdk), which cannot be had here: only the members
// the adapter calls; initialization succeeds, no network traffic.
package com.startapp.sdk.adsbase

import android.content.Context
import android.os.Handler
import android.os.Looper

object StartAppSDK {
    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * The app id given at init; the ads need a usable one
     */
    var appId = ""
        private set

    /**
     * The last consent given, or null when none was
     */
    var userConsent: Boolean? = null
        private set

    @JvmStatic
    fun getVersion(): String = "4.8.9"

    /**
     * The stand-in's ads are all test ads, so this changes nothing.
     */
    @JvmStatic
    fun setTestAdsEnabled(enabled: Boolean) = Unit

    /**
     * The targeting [prefs] and the [flag] that the adapter passes off do not change the
     * stand-in's ads.
     */
    @JvmStatic
    fun init(context: Context, appId: String, prefs: SDKAdPreferences, flag: Boolean) {
        this.appId = appId
    }

    @JvmStatic
    fun setUserConsent(context: Context, type: String, timestamp: Long, enabled: Boolean) {
        userConsent = enabled
    }
}

/**
 * The user targeting given at init; the stand-in's ads do not depend on it.
 */
class SDKAdPreferences {
    enum class Gender { MALE, FEMALE }

    fun setAge(age: Int) = Unit

    fun setGender(gender: Gender) = Unit
}

/**
 * The stand-in's load rule: the SDK needs a usable app id, and without one it has no ads (204).
 */
internal fun loadError(): String? =
    if (StartAppSDK.appId.isEmpty()) "Error 204: no ads for an empty app id" else null
