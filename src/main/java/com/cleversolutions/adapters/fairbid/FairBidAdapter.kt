package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.fairbid.ads.FairBid

class FairBidAdapter : MediationAdapter("FairBid") {

    override fun getVersionAndVerify(): String {
        return getConstValue("com.fyber.fairbid.internal.Constants", "SDK_VERSION")
    }

    /**
     * This is the lowest FairBid SDK version the adapter accepts.
     */
    override fun getRequiredVersion(): String = "3.17.0"

    override fun onDebugModeChanged(isDebug: Boolean) {
        FairBid.setDebugLogging(isDebug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        FairBid.setMuted(muted)
    }

    /**
     * The agents set their listeners on the SDK's static entry points, so only one agent of a
     * waterfall may load at a time. The first provider with an app id gives it.
     */
    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(LoadingManagerMode.Optimal.ordinal)
        if (appID.isEmpty()) {
            appID = info.getString("appId", "109613", null)
        }
    }

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        onMuteAdSoundsChanged(settings.mutedAdSounds)

        // The FYB_gdpr metadata overrides the settings; only "1" grants consent.
        val gdprParam = getMetaData("FYB_gdpr")
        if (gdprParam != null) {
            FairBid.setGdprConsent(gdprParam == "1")
        } else {
            val consent = settings.userConsent
            // 0 leaves the SDK default; 1 grants consent and 2 denies it.
            if (consent != 0) {
                FairBid.setGdprConsent(consent == 1)
            }
        }

        // The FYB_ccpa metadata overrides the settings; only "1" opts the user out of sale.
        val ccpaParam = getMetaData("FYB_ccpa")
        if (ccpaParam != null) {
            FairBid.setDoNotSell(ccpaParam == "1")
        } else {
            val ccpa = settings.ccpaStatus
            // 0 leaves the SDK default; 1 opts out of sale and 2 allows it.
            if (ccpa != 0) {
                FairBid.setDoNotSell(ccpa == 1)
            }
        }

        // 0 leaves the SDK default; 1 marks the audience as children and 2 as not.
        if (settings.taggedAudience != 0) {
            FairBid.setChildDirected(settings.taggedAudience == 1)
        }

        // Privacy flags are set before the start so that they apply from the first request.
        FairBid.start(appID, contextService.context)
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return FairBidBannerAgent(info.getInt("banner_Id", 197407, null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return FairBidInterstitialAgent(info.getString("inter_Id", "197405", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return FairBidRewardedAgent(info.getString("reward_Id", "197406", null))
    }
}
