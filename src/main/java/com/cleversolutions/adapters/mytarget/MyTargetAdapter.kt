/*
 * Connects the myTarget SDK to the mediation layer. It reports the SDK version and creates banner,
 * interstitial and rewarded agents from slot IDs in the mediation settings, using fixed IDs for
 * banners in demo mode. At start-up, initMain applies debug mode and privacy flags, then starts
 * the SDK and reports success.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

class MyTargetAdapter : MediationAdapter("myTarget") {

    init {
        MyTargetManager()
    }

    /**
     * getConstValue reads the VERSION constant of the SDK's version class; the declared exceptions
     * propagate to the caller of this check.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
    override fun getVersionAndVerify(): String =
        getConstValue("com.my.target.common.MyTargetVersion", "VERSION")

    override fun getRequiredVersion(): String =
        "5.13.1"

    override fun onDebugModeChanged(enable: Boolean) {
        MyTargetManager.setDebugMode(enable)
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
    }

    /**
     * Banner IDs missing from settings read as 0; the banner agent then falls back to
     * banner_SlotID, or reports a wrong size if the chosen slot is still below 1.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        if (info.isDemo) {
            return MyTargetBannerAgent(7250, 81624, 64525, 794557)
        }
        val extras = info.readSettings()
        return MyTargetBannerAgent(
            extras.optInt("banner_SlotID", 0),
            extras.optInt("banner_LeadID", 0),
            extras.optInt("banner_MrecID", 0),
            extras.optInt("banner_AdaptID", 0)
        )
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Uses slot 10138 when inter_SlotID is absent.
        return MyTargetInterstitialAgent(info.getInt("inter_SlotID", 10138, null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return MyTargetRewardedAgent(info.getInt("reward_SlotID", 45101, null))
    }

    /**
     * Privacy flags are set before initSdk so the SDK starts with them already in place.
     */
    override fun initMain() {
        onDebugModeChanged(settings.debugMode)

        // Manifest metadata wins over settings: MT_ccpa "0" grants CCPA consent and any other
        // value denies it. Without it, ccpaStatus 0 leaves the SDK untouched, 2 grants and other
        // values deny.
        val ccpaParam = getMetaData("MT_ccpa")
        if (ccpaParam != null) {
            MyTargetPrivacy.setCcpaUserConsent(ccpaParam == "0")
        } else {
            val ccpa = settings.ccpaStatus
            if (ccpa != 0) {
                MyTargetPrivacy.setCcpaUserConsent(ccpa == 2)
            }
        }

        // MT_gdpr "1" grants consent and any other value denies it. Without it, userConsent 0
        // leaves the SDK untouched, 1 grants and other values deny.
        val gdprParam = getMetaData("MT_gdpr")
        if (gdprParam != null) {
            MyTargetPrivacy.setUserConsent(gdprParam == "1")
        } else {
            val consent = settings.userConsent
            if (consent != 0) {
                MyTargetPrivacy.setUserConsent(consent == 1)
            }
        }

        // taggedAudience 0 sets nothing; 1 marks the user as age restricted, and other values mark
        // them as unrestricted.
        if (settings.taggedAudience != 0) {
            MyTargetPrivacy.setUserAgeRestricted(settings.taggedAudience == 1)
        }

        MyTargetManager.initSdk(contextService.context)
        // Success is reported right after initSdk returns, without waiting for any SDK callback.
        onInitialized(true, "")
    }
}
