/*
 * Connects the MoPub SDK to the CAS mediation layer: prepareSettings picks an app id, and initMain
 * starts the SDK on the main thread through run, reporting the outcome with onInitialized. The
 * init* factories build one agent per ad format from the mediation settings. Rewarded callbacks
 * carry only an ad unit id, so the adapter itself is the single MoPub rewarded listener and
 * forwards each event to the MoPubRewardedAgent registered under that id in rewardedAgents.
 * buildKeywords turns CAS targeting options into the user data keyword string that all three agent
 * types send with their requests.
 */
package com.cleversolutions.adapters.mopub

import androidx.annotation.MainThread
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubRewardedAds

class MoPubAdapter : MediationAdapter("MoPub"), SdkInitializationListener,
    MoPubRewardedAdListener, Runnable {

    override fun getRequiredVersion(): String {
        return "5.17.0"
    }

    override fun getVersionAndVerify(): String {
        // Reads the SDK_VERSION constant of the MoPub class by class and field name.
        return getConstValue("com.mopub.common.MoPub", "SDK_VERSION")
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(2)
        // An app id that is already set is kept, so this selection runs only while appID is empty.
        if (appID.isEmpty()) {
            if (info.isDemo) {
                appID = "b195f8dd8ded45fe847ad89ed1d016da"
                return
            }
            // The first non-empty ad unit id serves as the app id
            val settings = info.readSettings()
            // The ids are tried in the order interstitial, banner, rewarded; if all are missing,
            // appID stays empty and initMain later reports a missing ad unit id.
            appID = settings.optString("inter_Id")
            if (appID.length > 0) return
            appID = settings.optString("banner_Id")
            if (appID.length > 0) return
            appID = settings.optString("reward_Id")
            if (appID.length > 0) return
        }
    }

    override fun initMain() {
        // A value of 1 for taggedAudience rejects initialization before the SDK is touched.
        if (settings.taggedAudience == 1) {
            onInitialized(false, "Not allowed to tagged for children apps")
            return
        }
        // Even when the SDK was already initialized, the listener is attached, because rewarded
        // agents receive their callbacks only through this adapter.
        if (MoPub.isSdkInitialized()) {
            MoPubRewardedAds.setRewardedAdListener(this)
            onInitialized(true, "")
            return
        }
        if (appID.isEmpty()) {
            onInitialized(false, "Missing or Invalid MoPub Ad Unit ID")
            return
        }
        contextService.activity
        // Posts this Runnable so that run, and therefore MoPub.initializeSdk, executes on the main
        // thread.
        CASHandler.main(this)
    }

    override fun run() {
        try {
            // This adapter is passed as the SdkInitializationListener, so a successful start ends
            // in onInitializationFinished; a thrown exception is reported as a failure with its
            // text instead.
            MoPub.initializeSdk(contextService.activity,
                SdkConfiguration.Builder(appID)
                    .withLogLevel(
                        if (settings.debugMode) MoPubLog.LogLevel.DEBUG else MoPubLog.LogLevel.NONE)
                    .build(), this)
        } catch (t: Throwable) {
            onInitialized(false, t.toString())
        }
    }

    override fun onInitializationFinished() {
        // The rewarded listener is registered before success is reported to the mediation layer.
        MoPubRewardedAds.setRewardedAdListener(this)
        onInitialized(true, "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return if (info.isDemo)
            MoPubBannerAgent("b195f8dd8ded45fe847ad89ed1d016da",
                "b195f8dd8ded45fe847ad89ed1d016da", "252412d5e9364a05ab77d9396346d73d")
        else {
            // Missing keys give empty strings, which MoPubBannerAgent treats as an unsupported
            // size, except that an empty leaderboard id falls back to the banner id.
            val settings = info.readSettings()
            MoPubBannerAgent(
                settings.optString("banner_Id"),
                settings.optString("banner_leadId"),
                settings.optString("banner_mrecId")
            )
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // The second argument is the id used when the settings provide none.
        return MoPubInterstitialAgent(info.getString("inter_Id",
            "24534e1901884e398f1253216226017e", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val agent = MoPubRewardedAgent(
            info.getString("reward_Id", "920b6145fb1546cf8b5cf2ac34638bb7", null))
        // The map is written on the main thread; a callback for this id that arrives before this
        // block runs finds no entry and is ignored.
        CASHandler.main {
            rewardedAgents[agent.getUnitId()] = agent
        }
        return agent
    }

    /**
     * Map for fast search agent by id
     */
    private val rewardedAgents: MutableMap<String, MoPubRewardedAgent> = LinkedHashMap()

    override fun onRewardedAdLoadSuccess(adUnitId: String) {
        // Callbacks for ids with no registered agent are dropped by the safe call, here and in the
        // handlers below.
        rewardedAgents[adUnitId]?.onAdLoaded()
    }

    override fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
        rewardedAgents[adUnitId]?.onAdFailedToLoad(errorCode.name)
    }

    override fun onRewardedAdStarted(adUnitId: String) {
        rewardedAgents[adUnitId]?.onAdShown()
    }

    override fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode) {
        rewardedAgents[adUnitId]?.showFailed(errorCode.name, 0L)
    }

    override fun onRewardedAdClicked(adUnitId: String) {
        rewardedAgents[adUnitId]?.onAdClicked()
    }

    override fun onRewardedAdClosed(adUnitId: String) {
        rewardedAgents[adUnitId]?.onAdClosed()
    }

    /**
     * One completion can name several unit ids, and each registered agent among them is notified;
     * the reward itself is not passed on.
     */
    override fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
        for (adUnitId in adUnitIds) {
            rewardedAgents[adUnitId]?.onAdCompleted()
        }
    }

    companion object {
        @MainThread
        fun buildKeywords(): String {
            // The builder always starts with "gmext,", so whether any targeting was added is
            // tracked separately in isSet.
            val builder = StringBuilder()
            builder.append("gmext")
            builder.append(',')

            var isSet = false
            val options = CAS.getTargetingOptions()
            if (options.location != null) {
                isSet = true

            }
            // Only a positive age is sent, for example age 25 appends "m_age:25".
            if (options.age > 0) {
                isSet = true
                builder.append("m_age:").append(options.age)
            }
            // This comma is added even when age is unset, so with no age and gender 2 the result
            // is "gmext,,m_gender:f"; with age 25 and gender 1 it is "gmext,m_age:25,m_gender:m".
            builder.append(',')
            if (options.gender == 1) {
                isSet = true
                builder.append("m_gender:").append('m')
            } else if (options.gender == 2) {
                isSet = true
                builder.append("m_gender:").append('f')
            }
            // An empty result means no targeting; callers then send the plain "gmext" keyword and
            // empty user data keywords.
            return if (isSet) builder.toString() else ""
        }
    }
}
