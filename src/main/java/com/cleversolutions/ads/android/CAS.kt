package com.cleversolutions.ads.android

import android.app.Activity
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.ContextService

/**
 * The library's start: [initialize] returns the manager of the app's ads.
 */
object CAS {
    internal val settingsImpl = AdsSettingsImpl()

    private val targetingOptions = TargetingOptions()

    /**
     * The manager that [initialize] created last
     */
    @Volatile
    internal var manager: AdManager? = null
        private set

    /**
     * Creates the manager: reads the mediation settings, sets up a waterfall per ad type and
     * starts loading the types in [adTypes] (flags of [com.cleversolutions.ads.AdType]).
     * [onInit] is told on the main thread when that has ended.
     */
    @JvmStatic
    fun initialize(
        activity: Activity,
        appID: String?,
        adTypes: Int,
        demoMode: Boolean,
        onInit: OnInitializationListener?
    ): MediationManager {
        ContextService.init(activity)
        CASWeakActivity.set(activity)
        val created = AdManager(appID ?: "", adTypes, demoMode, onInit)
        manager = created
        created.initialize(activity)
        return created
    }

    @JvmStatic
    fun getSettings(): AdsSettings = settingsImpl

    @JvmStatic
    fun getTargetingOptions(): TargetingOptions = targetingOptions

    @JvmStatic
    fun getSDKVersion(): String = SDK_VERSION

    private const val SDK_VERSION = "1.9.0"
}
