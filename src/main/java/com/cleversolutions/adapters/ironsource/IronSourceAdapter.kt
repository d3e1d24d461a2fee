/*
 * Connects a mediation framework to the IronSource SDK, running interstitial and rewarded ads in
 * demand-only mode and banners through the regular banner API. initMain applies privacy settings
 * and registers global listeners, then hands the adapter itself to CASHandler.main; run() sets a
 * targeting segment and passes SDK initialization on to CASHandler.selft. IronSource reports
 * fullscreen events by placement id, so the adapter keeps maps from placement id to agent and
 * forwards each callback to the matching agent, ignoring ids it has no agent for. Load failures
 * from all three formats go through handleLoadFailure. Application-wide activity callbacks forward
 * pause and resume to the SDK.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.ContextProvider
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceAdapter : MediationAdapter("IronSource"), ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener, Application.ActivityLifecycleCallbacks, LogListener, Runnable {

    /**
     * Keyed by placement id and filled on CASHandler.main by initInterstitial and initRewarded. A
     * second agent with the same id replaces the first, so callbacks then reach only the newer
     * one.
     */
    private val interstitialAgents = mutableMapOf<String, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<String, RewardedAgent>()
    /**
     * Only one banner agent can exist per adapter; initBanner throws once this is set.
     */
    private var bannerAgent: BannerAgent? = null

    override fun getRequiredVersion() = "7.1.7"
    override fun getVersionAndVerify(): String = IronSourceUtils.getSDKVersion()
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        if (bannerAgent != null) throw Exception("Already exist")
        val placement = info.getString("banner_Placement", "", "")
        // Banners use the regular IronSource.init with the current activity, separate from the
        // demand-only init in run().
        IronSource.init(contextService.activity, appID, IronSource.AD_UNIT.BANNER)
        return BannerAgent(placement).also { bannerAgent = it }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // The agent is returned at once but is put in the map only inside the CASHandler.main
        // block; until that block runs, callbacks for this id find no agent and are dropped.
        return InterstitialAgent(info.getString("inter_Id", "0", null)).also {
            CASHandler.main {
                interstitialAgents[it.placementId] = it
            }
        }
    }

    override fun initMain() {
        // An empty app id fails initialization before any listener or lifecycle callback is
        // registered.
        if (appID.isEmpty()) {
            onInitialized(false, "Empty App ID")
            return
        }
        // Registered on the application so pause and resume of every activity reach
        // onActivityPaused and onActivityResumed.
        contextService.activity.application
            .registerActivityLifecycleCallbacks(this)
        onDebugModeChanged(settings.debugMode)
        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)
        // Metadata IS_ccpa overrides settings: "0" gives do_not_sell false and any other value
        // true. Without it, ccpaStatus 0 leaves the flag unset, 2 gives false and any other
        // nonzero value, such as 1, gives true.
        getMetaData("IS_ccpa")?.let {
            IronSource.setMetaData("do_not_sell", if (it == "0") "false" else "true")
        } ?: run {
            // IronSource Only Do Not Sell
            if (settings.ccpaStatus != 0)
                IronSource.setMetaData(
                    "do_not_sell",
                    if (settings.ccpaStatus == 2) "false" else "true"
                )
        }
        // taggedAudience 0 leaves the flag unset, 1 marks child-directed and any other nonzero
        // value sends false.
        if (settings.taggedAudience != 0)
            IronSource.setMetaData(
                "is_child_directed",
                if (settings.taggedAudience == 1) "true" else "false"
            )
        // Metadata IS_gdpr "1" grants consent and any other value denies it; otherwise userConsent
        // 1 grants, another nonzero value denies and 0 sends nothing.
        getMetaData("IS_gdpr")?.let {
            IronSource.setConsent(it == "1")
        } ?: run {
            if (settings.userConsent != 0)
                IronSource.setConsent(settings.userConsent == 1)
        }
        // All privacy values above are set before run() starts the SDK.
        CASHandler.main(this)
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(LoadingManagerMode.Optimal.ordinal)
        // An app id that is already set is kept; the info value is read only when it is empty.
        if (appID.isEmpty()) {
            appID = info.getString("appId", "YOUR_IRONSOURCE_APP_KEY", "")
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return RewardedAgent(info.getString("reward_Id", "0", null)).also {
            CASHandler.main {
                rewardedAgents[it.placementId] = it
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            // Activities whose localClassName begins with com.ironsource.sdk. are not forwarded.
            // Any Throwable from the SDK is logged and kept out of the lifecycle dispatch.
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onPause(activity)
            }
        } catch (t: Throwable) {
            Log.e("CAS", "Catched IronSource", t)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        try {
            if (!activity.localClassName.startsWith("com.ironsource.sdk.")) {
                IronSource.onResume(activity)
            }
        } catch (t: Throwable) {
            Log.e("CAS", "Catched IronSource", t)
        }
    }

    override fun onDebugModeChanged(debugModeEnabled: Boolean) {
        IronSource.setAdaptersDebug(debugModeEnabled)
        // The log listener is attached only when debug is turned on; onLog passes non-null
        // messages to log().
        if (debugModeEnabled) IronSource.setLogListener(this)
    }

    override fun onInterstitialAdClicked(adId: String?) {
        interstitialAgents[adId]?.onAdClicked()
    }

    override fun onInterstitialAdClosed(adId: String?) {
        interstitialAgents[adId]?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(adId: String?, error: IronSourceError?) {
        handleLoadFailure(interstitialAgents[adId], error)
    }

    override fun onInterstitialAdOpened(adId: String?) {
        interstitialAgents[adId]?.onAdShown()
    }

    override fun onInterstitialAdReady(adId: String?) {
        interstitialAgents[adId]?.onAdLoaded()
    }

    override fun onInterstitialAdShowFailed(adId: String?, error: IronSourceError?) {
        // The reason falls back to "Internal" when the error or its message is null.
        interstitialAgents[adId]?.showFailed(error?.errorMessage ?: "Internal", 0L)
    }

    override fun onLog(
        tag: IronSourceLogger.IronSourceTag?,
        message: String?,
        level: Int
    ) {
        if (message != null) log(message)
    }

    override fun onRewardedVideoAdClicked(adId: String?) {
        rewardedAgents[adId]?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(adId: String?) {
        rewardedAgents[adId]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(adId: String?, error: IronSourceError?) {
        handleLoadFailure(rewardedAgents[adId], error)
    }

    override fun onRewardedVideoAdLoadSuccess(adId: String?) {
        rewardedAgents[adId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(adId: String?) {
        rewardedAgents[adId]?.onAdShown()
    }

    override fun onRewardedVideoAdRewarded(adId: String?) {
        // The SDK's reward callback is reported to the agent as completion.
        rewardedAgents[adId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(adId: String?, error: IronSourceError?) {
        rewardedAgents[adId]?.showFailed(error?.errorMessage ?: "Internal", 0L)
    }

    override fun run() {
        // Set Segment by user targeting options
        try {
            // A segment is sent only if at least one field was set. For example, age 25 and gender
            // 0 give setAge(25) followed by setSegment, while age 0 and gender 0 send nothing.
            // Genders other than 1 or 2 are ignored. A failure here only warns, and initialization
            // still goes ahead.
            val options = CAS.getTargetingOptions()
            var setValue = false
            val segment = IronSourceSegment()
            if (options.age != 0) {
                setValue = true
                segment.setAge(options.age)
            }
            if (options.gender == 1) {
                setValue = true
                segment.setGender("male")
            } else if (options.gender == 2) {
                setValue = true
                segment.setGender("female")
            }
            if (setValue) IronSource.setSegment(segment)
        } catch (t: Throwable) {
            warning("Set Segment failed: $t")
        }
        // The current activity, if there is one, is given to ContextProvider before the
        // demand-only init for both fullscreen units. Success calls onInitializeDelayed, and an
        // exception reports a failed initialization with its message.
        CASHandler.selft {
            try {
                contextService.activityOrNull?.let {
                    ContextProvider.getInstance().updateActivity(it)
                }
                IronSource.initISDemandOnly(
                    contextService.application, appID,
                    IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO
                )
                onInitializeDelayed()
            } catch (t: Throwable) {
                onInitialized(false, t.localizedMessage ?: "Exception on init")
            }
        }
    }

    /* Maps IronSource load error codes to the onAdFailedToLoad() callback */
    private fun handleLoadFailure(
        agent: MediationAgent?,
        error: IronSourceError?
    ) {
        // A null agent means the callback named a placement with no registered agent, and it is
        // ignored.
        if (agent == null) return
        // A null error gives a null code, which matches no numeric branch and falls to else, so
        // the error!! in the 527/506 and 600 branches never sees null. The codes give: 1004 is
        // "Empty Waterfall"; 509, 510, 606 and 610 are "No Fill"; 520 is "No Internet"; 527 and
        // 506 pass the SDK message with 120f; 600 passes it with 10f; any other code passes the
        // message, which may be null.
        when (error?.errorCode) {
            1004 -> agent.onAdFailedToLoad("Empty Waterfall")
            509, 510, 606, 610 -> agent.onAdFailedToLoad("No Fill")
            527, 506 -> agent.onAdFailedToLoad(
                error!!.errorMessage,
                120f
            )
            520 -> agent.onAdFailedToLoad("No Internet")
            600 -> agent.onAdFailedToLoad(
                error!!.errorMessage,
                10f
            )
            else -> agent.onAdFailedToLoad(error?.errorMessage)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Holds at most one IronSourceBannerLayout, which getView exposes to the base class.
     */
    private inner class BannerAgent(val placementId: String) : MediationBannerAgent(false),
        BannerListener {

        private var bannerLayout: IronSourceBannerLayout? = null

        /**
         * The field is cleared before the destroy call, so getView returns null even if
         * destroyBanner throws.
         */
        private fun destroyBannerView() {
            getView()?.let { layout ->
                setBannerLayout(null)
                try {
                    IronSource.destroyBanner(layout)
                } catch (t: Throwable) {
                    warning(t.toString())
                }
            }
        }

        fun setBannerLayout(layout: IronSourceBannerLayout?) {
            bannerLayout = layout
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyBannerView()
        }

        override fun getView(): IronSourceBannerLayout? {
            return bannerLayout
        }

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        override fun onBannerAdLeftApplication() {
        }

        override fun onBannerAdLoadFailed(error: IronSourceError?) {
            // The failed layout is destroyed before the failure is reported, so no dead view stays
            // attached to the agent.
            destroyBannerView()
            handleLoadFailure(this@BannerAgent, error)
        }

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        override fun onBannerAdScreenDismissed() {
            // The refresh timer is paused by onBannerAdScreenPresented and resumed here.
            setRefreshTimerPause(false)
        }

        override fun onBannerAdScreenPresented() {
            setRefreshTimerPause(true)
        }

        override fun requestAd() {
            // A banner that is already ready is reported as loaded again without a new request.
            if (isAdReady()) {
                onAdLoaded()
                return
            }
            // BANNER maps to BANNER, LEADERBOARD to LARGE and MEDIUM_RECTANGLE to RECTANGLE; any
            // other size reports a wrong size and makes no request.
            val ironsourceSize = when (size) {
                AdSize.BANNER -> ISBannerSize.BANNER
                AdSize.LEADERBOARD -> ISBannerSize.LARGE
                AdSize.MEDIUM_RECTANGLE -> ISBannerSize.RECTANGLE
                else -> return onAdWrongSize()
            }
            // The previous layout is destroyed, but the field keeps pointing to it until
            // setBannerLayout replaces it below.
            getView()?.let {
                try {
                    IronSource.destroyBanner(it)
                } catch (t: Throwable) {
                    Log.e("CAS", "Catched IronSource banner destroy previous", t)
                }
            }
            // The requested size is recorded before the SDK is asked to load.
            loadedSize = size
            val bannerLayout = IronSource.createBanner(findActivity(), ironsourceSize)
            // The listener is attached before loadBanner so no load callback can be missed; the
            // old view is detached before the new layout is stored.
            bannerLayout.setBannerListener(this)
            detachView()
            setBannerLayout(bannerLayout)
            IronSource.loadBanner(bannerLayout, placementId)
            super.requestAd()
        }
    }

    private class InterstitialAgent(val placementId: String) :
        MediationAgent() {

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        /**
         * Ready only when the base state, the network connection and the SDK's readiness for this
         * placement all agree.
         */
        override fun isAdReady(): Boolean {
            return super.isAdReady()
                    && CASHandler.isNetworkConnected()
                    && IronSource.isISDemandOnlyInterstitialReady(placementId)
        }

        override fun requestAd() {
            IronSource.loadISDemandOnlyInterstitial(findActivity(), placementId)
        }

        override fun showAd() {
            (context as? Activity)?.let {
                ContextProvider.getInstance().updateActivity(it)
            }
            IronSource.showISDemandOnlyInterstitial(placementId)
        }
    }

    /**
     * Mirrors InterstitialAgent but uses the demand-only rewarded video calls.
     */
    private class RewardedAgent(val placementId: String) :
        MediationAgent() {

        override fun getVersionInfo(): String {
            return IronSourceUtils.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            // As with interstitials, the base state, the network and SDK availability for this
            // placement must all be true.
            return super.isAdReady()
                    && CASHandler.isNetworkConnected()
                    && IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)
        }

        override fun requestAd() {
            IronSource.loadISDemandOnlyRewardedVideo(findActivity(), placementId)
        }

        override fun showAd() {
            (context as? Activity)?.let {
                ContextProvider.getInstance().updateActivity(it)
            }
            IronSource.showISDemandOnlyRewardedVideo(placementId)
        }
    }
}
