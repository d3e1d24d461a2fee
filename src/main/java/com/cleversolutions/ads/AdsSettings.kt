package com.cleversolutions.ads

/**
 * Global settings of the mediation, read by every manager and network adapter.
 */
interface AdsSettings {
    var analyticsCollectionEnabled: Boolean

    /**
     * Seconds between banner refreshes; 0 or less turns the refresh off.
     */
    var bannerRefreshInterval: Int

    /**
     * GDPR consent: null is not set.
     */
    var consent: Boolean?

    /**
     * [consent] as a code: 0 not set, 1 given, 2 denied.
     */
    val userConsent: Int

    /**
     * CCPA do-not-sell: null is not set.
     */
    var doNotSell: Boolean?

    /**
     * [doNotSell] as a code: 0 not set, 1 opted out of sale, 2 sale allowed.
     */
    val ccpaStatus: Int

    /**
     * Child-directed audience: null is not set.
     */
    var isTaggedForChildren: Boolean?

    /**
     * [isTaggedForChildren] as a code: 0 not set, 1 children, 2 not children.
     */
    val taggedAudience: Int

    var debugMode: Boolean

    var mutedAdSounds: Boolean

    /**
     * Ordinal of [LoadingManagerMode].
     */
    var loadingMode: Int

    /**
     * Seconds that must pass after an interstitial before the next one shows.
     */
    var interstitialInterval: Int

    val testDeviceIDs: Set<String>

    fun setTestDeviceIDs(ids: Set<String>)

    fun setPluginPlatform(name: String?, version: String?)

    fun setAllowInterstitialAdsWhenVideoCostAreLower(allow: Boolean)

    fun isAllowInterstitialAdsWhenVideoCostAreLower(): Boolean

    /**
     * Starts the interstitial interval again from now.
     */
    fun restartInterstitialInterval()
}
