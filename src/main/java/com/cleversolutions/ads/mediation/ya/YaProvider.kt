/*
 * Connects Yandex Mobile Ads to the mediation layer. initMain applies debug logging and consent,
 * subscribes to option changes, and reports success to the wrapper at once, without waiting on any
 * SDK callback. Later consent and debug-mode changes are forwarded to MobileAds by the options
 * listener, and the other privacy events are ignored. Agents are built from block IDs in the
 * format profile. In demo mode, interstitials pick a demo block that matches the screen
 * orientation.
 */
package com.cleversolutions.ads.mediation.ya

import android.content.res.Configuration
import android.util.Log
import androidx.annotation.Keep
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.yandex.mobile.ads.MobileAds

@Keep
class YaProvider : MediationProvider, AdsSettings.OptionsListener {

    init {
        // Runs on construction, so creating the provider already calls into MobileAds and logs its
        // library version at verbose level.
        Log.v("YandexAds", "Create CAS Yandex Ads provider version ${MobileAds.getLibraryVersion()}")
    }

    override fun getRequiredVersion() = "3.1.0"

    override fun getVersionAndVerify(): String {
        return MobileAds.getLibraryVersion()
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
    }

    override fun initMain(wrapper: MediationWrapper) {
        // Logging is only switched on here. When debugMode is false, nothing is sent to the SDK at
        // startup.
        if (wrapper.settings.debugMode) {
            onDebugModeChanged(true)
        }
        onGDPRStateChanged(wrapper.settings.consent)
        wrapper.settings.optionChangedEvent.add(this)
        // Success is reported synchronously, and no call in initMain reports failure.
        wrapper.onInitialized(true)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return YaBannerAgent(info.getString("banner_id", "R-M-DEMO-320x50-app_install", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // In demo mode the block follows the current orientation: landscape picks
        // R-M-DEMO-480x320, and any other value picks R-M-DEMO-320x480. The activity assertion
        // throws if no activity is held.
        val blockID = if (info.isDemo) {
            if (CASWeakActivity.instance!!.context.resources.configuration.orientation
                    == Configuration.ORIENTATION_LANDSCAPE)
                "R-M-DEMO-480x320"
            else "R-M-DEMO-320x480"
        } else info.getString("inter_id", "", null)
        return YaInterstitialAgent(blockID)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return YaRewardedAgent(info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb", null))
    }

    // Event CAS changed Ad Sounds state
    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    // Event CAS changed COPPA state
    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {

    }

    // Event CAS changed CCPA state
    override fun onCCPAStateChanged(doNotSell: Boolean?) {

    }

    // Event CAS changed GDPR state
    override fun onGDPRStateChanged(consent: Boolean?) {
        // A null consent leaves the SDK's consent setting unchanged.
        consent?.let {
            MobileAds.setUserConsent(it)
        }
    }

    // Event CAS changed Test Device mode
    override fun onDebugModeChanged(debug: Boolean) {
        MobileAds.enableLogging(debug)
    }
}
