/*
 * A singleton that exposes the CAS SDK settings as static members for a host plugin; nearly every
 * member reads or writes `CAS.getSettings()` directly. `applySettings` is the bulk path. It parses
 * a JSON object into `InitInfo` and applies the fields one by one. The nullable Boolean settings
 * are also offered as Int codes: 0 means unset, 1 means true and 2 means false.
 */
package com.cleversolutions.ads.platforms

import android.util.Log
import androidx.annotation.Keep
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.google.gson.Gson

@Keep
object CASBridgeSettings {
    /**
     * Every constructor parameter has a default, so Kotlin generates a no-argument constructor;
     * keys missing from the JSON therefore keep these defaults.
     */
    @Keep
    private class InitInfo(
        var analytics: Boolean = false,
        var debugMode: Boolean = false,
        var loadingMode: Int = LoadingManagerMode.Optimal.ordinal,
        var childrenTagged: Int = 0,
        var ccpa: Int = 0,
        var muted: Boolean = false,
        var bannerRefresh: Int = -1
    )

    @JvmStatic
    fun applySettings(json: String) {
        /**
         * The whole parse-and-apply runs inside the block passed to `CASHandler.post`. Any
         * exception, including one from malformed JSON, is logged and not thrown to the caller.
         */
        CASHandler.post {
            try {
                val info = Gson().fromJson(json, InitInfo::class.java)
                CAS.getSettings().analyticsCollectionEnabled = info.analytics
                CAS.getSettings().debugMode = info.debugMode
                // A tri-state code, as in taggedAudience and doNotSellStatus: 0 leaves the current
                // value untouched, 1 sets true and any other positive value sets false.
                if (info.childrenTagged > 0) CAS.getSettings().isTaggedForChildren =
                    info.childrenTagged == 1
                if (info.ccpa > 0) CAS.getSettings().doNotSell = info.ccpa == 1
                CAS.getSettings().mutedAdSounds = info.muted
                // A value of 0 or below, such as the default -1, leaves the interval unchanged; 30
                // sets it to 30.
                if (info.bannerRefresh > 0)
                    CAS.getSettings().bannerRefreshInterval = info.bannerRefresh
                // This goes through the `loadingMode` setter below, so a code outside the enum's
                // range is logged there and the mode stays unchanged.
                loadingMode = info.loadingMode
            } catch (e: Throwable) {
                Log.e("CAS", "Catched ", e)
            }
        }
    }

    @JvmStatic
    fun getSDKVersion(): String {
        return CAS.getSDKVersion()
    }

    @JvmStatic
    var userConsentStatus: Int
        get() {
            val status = CAS.getSettings().consent
            // Maps true to 1, false to 2 and unset (null) to 0.
            return status?.let { if (it) 1 else 2 } ?: 0
        }
        set(value) {
            // Any value other than 1 or 2, including 0, clears the setting to null. In
            // `applySettings`, by contrast, 0 leaves the current value alone.
            CAS.getSettings().consent = when (value) {
                1 -> true
                2 -> false
                else -> null
            }
        }

    @JvmStatic
    var taggedAudience: Int
        get() {
            val status = CAS.getSettings().isTaggedForChildren
            return status?.let { if (it) 1 else 2 } ?: 0
        }
        set(value) {
            CAS.getSettings().isTaggedForChildren = when (value) {
                1 -> true
                2 -> false
                else -> null
            }
        }

    @JvmStatic
    var doNotSellStatus: Int
        get() {
            val status = CAS.getSettings().doNotSell
            return status?.let { if (it) 1 else 2 } ?: 0
        }
        set(value) {
            CAS.getSettings().doNotSell = when (value) {
                1 -> true
                2 -> false
                else -> null
            }
        }

    @JvmStatic
    var refreshBannerDelay: Int
        get() = CAS.getSettings().bannerRefreshInterval
        set(seconds) {
            CAS.getSettings().bannerRefreshInterval = seconds
        }

    @JvmStatic
    fun allowInterInsteadOfRewarded(allow: Boolean) {
        CAS.getSettings().setAllowInterstitialAdsWhenVideoCostAreLower(allow)
    }

    @JvmStatic
    var nativeDebug: Boolean
        get() = CAS.getSettings().debugMode
        set(active) {
            CAS.getSettings().debugMode = active
        }

    @JvmStatic
    var analyticsCollectionEnabled: Boolean
        get() = CAS.getSettings().analyticsCollectionEnabled
        set(enabled) {
            CAS.getSettings().analyticsCollectionEnabled = enabled
        }

    @JvmStatic
    var mutedAdSounds: Boolean
        get() = CAS.getSettings().mutedAdSounds
        set(muted) {
            CAS.getSettings().mutedAdSounds = muted
        }

    @JvmStatic
    var consent: Boolean
        get() = CAS.getSettings().consent ?: false
        set(value) {
            CAS.getSettings().consent = value
        }

    @JvmStatic
    var loadingMode: Int
        get() = CAS.getSettings().loadingMode
        set(mode) {
            try {
                // For an in-range code the ordinal equals `mode`, so the lookup only validates it.
                // A negative code, or one at or above the number of modes, throws an index
                // exception that is caught below.
                CAS.getSettings().loadingMode = LoadingManagerMode.values()[mode].ordinal
            } catch (e: Throwable) {
                Log.e("CAS", "Catched ", e)
            }
        }

    @Deprecated("Use taggedAudience instead.")
    @JvmStatic
    var taggedForChildren: Boolean
        get() = CAS.getSettings().isTaggedForChildren ?: false
        set(value) {
            CAS.getSettings().isTaggedForChildren = value
        }

    @Deprecated("Not used")
    @JvmStatic
    var contentRating: Int
        get() = 0
        set(value) {}

    @Deprecated("Use doNotSellStatus instead")
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean) {
        CAS.getSettings().doNotSell = doNotSell
    }

    @JvmStatic
    fun setTestDeviceIds(testDeviceIds: List<String>) {
        // Copying into a HashSet drops duplicate IDs.
        CAS.getSettings().setTestDeviceIDs(HashSet(testDeviceIds))
    }

    @JvmStatic
    fun setInterstitialInterval(interval: Int) {
        CAS.getSettings().interstitialInterval = interval
    }

    @JvmStatic
    fun restartInterstitialInterval() {
        CAS.getSettings().restartInterstitialInterval()
    }

    @JvmStatic
    fun setPluginPlatformName(name: String, version: String) {
        CAS.getSettings().setPluginPlatform(name, version)
    }
}
