/*
 * Plugs the Yandex mobile ads SDK into the mediation framework, and builds one agent for each of
 * the banner, interstitial and rewarded formats. initMain first applies debug logging and user
 * consent, then calls MobileAds.initialize with this object as listener. When Yandex finishes,
 * onInitializationCompleted reports success back to the framework. A second process gets its own
 * initialize call with a shared listener that only logs.
 */
package com.cleversolutions.adapters.yandex

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.common.MobileAds

class YandexAdapter : MediationAdapter("Yandex"), InitializationListener {

    override fun getVersionAndVerify(): String {
        return MobileAds.getLibraryVersion()
    }

    override fun getRequiredVersion(): String = "4.2.0"

    override fun onDebugModeChanged(isDebug: Boolean) {
        MobileAds.enableLogging(isDebug)
    }

    override fun onInitializationCompleted() {
        // Yandex's completion callback carries no error, so success is always reported from here.
        onInitialized(true, "")
    }

    override fun initMain() {
        if (settings.debugMode) {
            onDebugModeChanged(true)
        }

        // The Ya_gdpr meta-data value takes priority over the framework's consent setting, and any
        // value other than "1" is sent as no consent.
        val gdprCustom = getMetaData("Ya_gdpr")
        if (gdprCustom != null) {
            MobileAds.setUserConsent(gdprCustom == "1")
        } else {
            val consentFlag = settings.userConsent
            // 0 means the consent is not set, 1 means consent is given
            if (consentFlag != 0) {
                MobileAds.setUserConsent(consentFlag == 1)
            }
        }

        // Logging and consent are set before this call so they are already in place when
        // initialization starts.
        MobileAds.initialize(contextService.context, this)
    }

    override fun onInitSecondProcess(context: Context) {
        MobileAds.initialize(context, SecondProcessInitListener.instance)
    }

    private class SecondProcessInitListener : InitializationListener {
        companion object {
            /**
             * One listener instance is shared by every second-process initialize call.
             */
            val instance = SecondProcessInitListener()
        }

        override fun onInitializationCompleted() {
            Log.v("CAS YandexAds", "Initialized in second process")
        }
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return YandexBannerAgent(info.getString("banner_id", "R-M-DEMO-320x50-app_install", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Unlike banner and rewarded, the demo block here is picked by info.isDemo rather than by
        // the getString default.
        val blockId =
            if (info.isDemo) "R-M-DEMO-320x480"
            else info.getString("inter_id", "", null)

        return YandexInterstitialAgent(blockId)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return YandexRewardedAgent(info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb", null))
    }
}
