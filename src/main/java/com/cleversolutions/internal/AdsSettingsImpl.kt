/*
 * Holds the app-wide ad settings, mostly as plain fields. The debugMode value lives in CASLogger.
 * A change to debugMode or mutedAdSounds is sent to the adapters already created, through
 * AdsSdk.forEachAdapter, and only when the value really changes. The interstitial interval is kept
 * as an uptime mark. That mark is set by restartInterstitialInterval or by the manager when an
 * interstitial is shown, and read by isInterstitialIntervalActive.
 */
package com.cleversolutions.internal

import android.os.SystemClock
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingManagerMode

/**
 * The settings object that [com.cleversolutions.ads.android.CAS.getSettings] returns. Debug mode
 * and muted sounds are passed on to every network adapter already created.
 */
internal class AdsSettingsImpl : AdsSettings {
    override var analyticsCollectionEnabled = false
    override var bannerRefreshInterval = 30
    override var consent: Boolean? = null
    override var doNotSell: Boolean? = null
    override var isTaggedForChildren: Boolean? = null
    override var loadingMode = LoadingManagerMode.Optimal.ordinal
    override var interstitialInterval = 0
    override var testDeviceIDs: Set<String> = emptySet()
        private set

    var pluginName: String? = null
        private set
    var pluginVersion: String? = null
        private set
    private var allowInterstitialInsteadOfRewarded = false

    /**
     * Uptime in milliseconds when the interval of interstitial ads started; 0 is never.
     */
    @Volatile
    var lastInterstitialTime = 0L

    /**
     * Each maps its Boolean? through toCode: unset gives 0, true gives 1 and false gives 2.
     */
    override val userConsent: Int get() = toCode(consent)
    override val ccpaStatus: Int get() = toCode(doNotSell)
    override val taggedAudience: Int get() = toCode(isTaggedForChildren)

    override var debugMode: Boolean
        get() = CASLogger.isDebugEnabled()
        set(value) {
            // An equal value returns early, so adapters hear only real changes.
            if (CASLogger.debugEnabled == value) return
            CASLogger.debugEnabled = value
            AdsSdk.forEachAdapter { it.onDebugModeChanged(value) }
        }

    override var mutedAdSounds = false
        set(value) {
            if (field == value) return
            field = value
            AdsSdk.forEachAdapter { it.onMuteAdSoundsChanged(value) }
        }

    override fun setTestDeviceIDs(ids: Set<String>) {
        testDeviceIDs = ids
    }

    override fun setPluginPlatform(name: String?, version: String?) {
        pluginName = name
        pluginVersion = version
    }

    override fun setAllowInterstitialAdsWhenVideoCostAreLower(allow: Boolean) {
        allowInterstitialInsteadOfRewarded = allow
    }

    override fun isAllowInterstitialAdsWhenVideoCostAreLower() = allowInterstitialInsteadOfRewarded

    override fun restartInterstitialInterval() {
        lastInterstitialTime = SystemClock.uptimeMillis()
    }

    /**
     * @return true while the interstitial interval since the last interstitial has not passed
     */
    fun isInterstitialIntervalActive(): Boolean {
        val last = lastInterstitialTime
        // A zero mark or a zero interval turns the check off. For example, with an interval of 30
        // s and the last interstitial at uptime 100000, the check at 120000 sees a 20000 ms gap
        // below 30000 and gives true; from 130000 on it gives false.
        return last > 0L && interstitialInterval > 0 &&
                SystemClock.uptimeMillis() - last < interstitialInterval * 1000L
    }

    private fun toCode(flag: Boolean?): Int = when (flag) {
        null -> 0
        true -> 1
        false -> 2
    }
}
