package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent

/**
 * The mediation of one application: loads and shows its ads through one waterfall per ad type.
 */
interface MediationManager {
    /**
     * Load events of every ad type
     */
    val onAdLoadEvent: CASEvent<AdLoadCallback>

    /**
     * Status changes of every mediation ad layer
     */
    fun getOnStatusChanged(): CASEvent<AdStatusListener>

    fun getManagerID(): String

    /**
     * @return the flags of the enabled ad types, see [AdType.toFlag]
     */
    fun getEnabledAdTypes(): Int

    fun isEnabled(type: AdType): Boolean

    fun setEnabled(type: AdType, enabled: Boolean)

    fun setLastPageAdContent(content: LastPageAdContent?)

    fun getBannerSize(): AdSize

    fun setBannerSize(size: AdSize)

    /**
     * @return the agents of the waterfall in order; null where none is created yet
     */
    fun getMediationStatus(type: AdType): List<AdStatusHandler?>

    fun getMediationOrder(type: AdType): List<MediationInfo>

    /**
     * @return the network of the last shown ad of the type, or null
     */
    fun getLastActiveMediation(type: AdType): String?

    fun isAdReady(type: AdType): Boolean

    fun loadInterstitial()

    fun loadRewardedVideo()

    fun show(type: AdType, callback: AdCallback?)

    fun showInterstitial(activity: Activity, callback: AdCallback?)

    fun showRewardedAd(activity: Activity, callback: AdCallback?)
}
