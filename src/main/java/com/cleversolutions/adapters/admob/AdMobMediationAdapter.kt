/*
 * Connects the Google Mobile Ads SDK to the CAS mediation framework: the adapter configures and
 * starts the SDK, then builds one agent per ad format from an ad unit id read out of
 * MediationInfo. initMain applies the audience tags and test devices to the request configuration
 * before MobileAds.initialize, and holds IronSource initialization until the SDK's completion
 * callback is re-posted through CASHandler to run(). Interstitial and rewarded agents load on the
 * main thread, keep the loaded ad and send its show events through AdMobFullScreenCallback. The
 * banner agent owns an AdView whose events go through AdMobListener. The three agents take their
 * requests from AdMobUtils.createAdRequest, while the app open adapter builds its own request and
 * reports to the callbacks it is handed.
 */
package com.cleversolutions.adapters.admob

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Acts as its own SDK completion listener and as the Runnable that CASHandler later executes, so
 * initialization finishes on whatever thread CASHandler runs posted tasks.
 */
class AdMobMediationAdapter : MediationAdapter("AdMob"), OnInitializationCompleteListener, Runnable {

    override val isEarlyInit: Boolean
        get() = true

    override fun getVersionAndVerify(): String {
        return "20.2.0"
    }

    override fun getRequiredVersion(): String {
        return ""
    }

    /**
     * Compares the APPLICATION_ID meta-data in the manifest with appID. A mismatch is only logged
     * and initialization goes on. Any exception while reading, such as a manifest without a
     * meta-data bundle making metaData null, is turned into a warning instead of escaping.
     */
    private fun verifyAppId(context: Context) {
        try {
            val savedId = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            ).metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
            if (savedId != appID) {
                Log.e(
                    "CAS",
                    "The Google Mobile Ads SDK was initialized incorrectly." +
                            " Please set a valid App ID inside the AndroidManifest." +
                            "\nValid: $appID" +
                            "\nCurrent: $savedId"
                )
            }
        } catch (e: Throwable) {
            warning(e.toString())
        }
    }

    override fun prepareSettings(info: MediationInfo) {
        info.setLoadingModeDefault(LoadingManagerMode.HighPerformance.ordinal)
    }

    /**
     * Order matters here: the request configuration is set before MobileAds.initialize so that the
     * SDK starts with it, and IronSource is locked before initialize so it cannot start ahead of
     * AdMob.
     */
    override fun initMain() {
        val context = contextService.context
        // Android 8.0 and 8.1 are not supported on devices with less than 1500 MB of memory
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O
            || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1
        ) {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            // totalMem is in bytes, so dividing by 0x100000 gives MiB. For example, a device with
            // 1073741824 bytes yields 1024, which is below 1500, so initialization is reported as
            // failed.
            if (memInfo.totalMem / 0x100000L < 1500) {
                // Returns before MobileAds.initialize, so on these devices the SDK is never
                // started and IronSource is never locked.
                onInitialized(false, "Not supported Android 8")
                return
            }
        }
        verifyAppId(context)
        // Apply the tagged audience to the request configuration
        val config = MobileAds.getRequestConfiguration().toBuilder()
        // taggedAudience 2 sets both tags to FALSE, 1 sets both to TRUE, and any other value sets
        // both to UNSPECIFIED.
        if (settings.taggedAudience == 2) {
            config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
            config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
        } else if (settings.taggedAudience == 1) {
            config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
        } else {
            config.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
            config.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
        }

        // The builder starts from the current configuration, so an empty list leaves any test
        // device ids that are already set in place.
        if (settings.testDeviceIDs.isNotEmpty()) {
            config.setTestDeviceIds(settings.testDeviceIDs.toList())
        }
        MobileAds.setRequestConfiguration(config.build())
        // Stops the SDK from initializing third-party mediation adapters on its own during
        // MobileAds.initialize.
        MobileAds.disableMediationAdapterInitialization(context)
        // Hold IronSource initialization until AdMob initialization completes
        lockInitializeNetwork("IronSource")
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(context, this)
        // Applies the mute setting once at start. Later changes arrive through
        // onMuteAdSoundsChanged.
        onMuteAdSoundsChanged(settings.mutedAdSounds)
    }


    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    /**
     * Does not finish initialization inside the SDK callback. It posts this object so that run()
     * carries out the remaining steps.
     */
    override fun onInitializationComplete(status: InitializationStatus?) {
        CASHandler.post(this)
    }

    /**
     * Releases the IronSource lock taken in initMain, then reports initialization through
     * onInitializeDelayed with 1000L.
     */
    override fun run() {
        unlockInitializeNetwork("IronSource")
        onInitializeDelayed(1000L)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Reads the ad unit from the "inter_AdUnit" key and uses the literal second argument when
        // the key is absent. The rewarded and banner factories below follow the same pattern.
        val adUnitId = info.getString(
            "inter_AdUnit",
            "ca-app-pub-3940256099942544/8691691433",
            null
        )
        return AdMobInterstitialAgent(adUnitId)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val adUnitId = info.getString(
            "reward_AdUnit",
            "ca-app-pub-3940256099942544/5224354917",
            null
        )
        return AdMobRewardedAgent(adUnitId)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val adUnitId = info.getString(
            "banner_AdUnit",
            "ca-app-pub-3940256099942544/6300978111",
            null
        )
        return AdMobBannerAgent(adUnitId)
    }

    override fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter {
        return AdMobAppOpenAd(settings, manager)
    }

    /**
     * The loaded InterstitialAd is held in interstitialAd from the load callback until disposeAd,
     * and the agent counts as cached only while it is held.
     */
    private class AdMobInterstitialAgent constructor(
        private val adUnitId: String
    ) : MediationAgent() {
        private var interstitialAd: InterstitialAd? = null
        /**
         * A single callback instance per agent is attached to every ad this agent loads.
         */
        private val callback = AdMobFullScreenCallback(this)

        /**
         * Reached through requestMainThread in requestAd. On success it stores the ad, attaches
         * the callback and only then signals onAdLoaded, so show events are wired before the ad
         * can be shown.
         */
        override fun onRequestMainThread() {
            InterstitialAd.load(
                contextService.context,
                adUnitId,
                AdMobUtils.createAdRequest(this),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        ad.fullScreenContentCallback = callback
                        this@AdMobInterstitialAgent.onAdLoaded()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        this@AdMobInterstitialAgent.onAdFailedToLoad(loadAdError.message)
                    }
                }
            )
        }

        override fun requestAd() {
            requestMainThread()
        }

        /**
         * Requires both the base agent state and a held ad.
         */
        override fun isAdCached(): Boolean = super.isAdCached() && interstitialAd != null

        override fun showAd() {
            // Assumes an ad has been loaded. With none held, the !! throws a NullPointerException.
            interstitialAd!!.show(findActivity())
        }

        /**
         * Detaches the callback before dropping the ad, so a discarded ad no longer sends show
         * events to this agent.
         */
        override fun disposeAd() {
            super.disposeAd()
            interstitialAd?.fullScreenContentCallback = null
            interstitialAd = null
        }

        override fun getVersionInfo(): String = "20.2.0"
    }

    /**
     * Works like the interstitial agent, and also passes itself as the reward listener to show, so
     * an earned reward reaches onAdCompleted.
     */
    class AdMobRewardedAgent constructor(
        private val adUnitId: String
    ) : MediationAgent(), OnUserEarnedRewardListener {

        private var rewardedAd: RewardedAd? = null
        private val callback = AdMobFullScreenCallback(this)

        override fun onRequestMainThread() {
            RewardedAd.load(
                contextService.context,
                adUnitId,
                AdMobUtils.createAdRequest(this),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        ad.fullScreenContentCallback = callback
                        this@AdMobRewardedAgent.onAdLoaded()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        this@AdMobRewardedAgent.onAdFailedToLoad(loadAdError.message)
                    }
                }
            )
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun onUserEarnedReward(rewardItem: RewardItem) {
            onAdCompleted()
        }

        override fun showAd() {
            rewardedAd!!.show(findActivity(), this)
        }

        override fun isAdCached(): Boolean = super.isAdCached() && rewardedAd != null

        override fun disposeAd() {
            rewardedAd?.fullScreenContentCallback = null
            rewardedAd = null
            super.disposeAd()
        }

        override fun getVersionInfo(): String = ""
    }

    /**
     * Keeps one AdView for as long as the requested size stays the same. A size change or a load
     * failure destroys it, and the next request builds a fresh view.
     */
    private class AdMobBannerAgent constructor(
        private val adUnitId: String
    ) : MediationBannerAgent(false) {
        private var adView: AdView? = null
        private val adListener = AdMobListener(this)

        /**
         * Pauses the view before loading and reattaches the listener on every request. The !!
         * relies on requestAd having created adView first.
         */
        @SuppressLint("MissingPermission")
        @MainThread
        override fun onRequestMainThread() {
            adView!!.apply {
                pause()
                adListener = this@AdMobBannerAgent.adListener
                loadAd(AdMobUtils.createAdRequest(this@AdMobBannerAgent))
            }
        }

        /**
         * Three cases: same size and ready reports onAdLoaded at once without a network call; same
         * size but not ready reloads into the existing view; otherwise the old view is destroyed
         * and a new one is built. For example, switching from BANNER to LEADERBOARD takes the
         * third path.
         */
        override fun requestAd() {
            if (adView != null && size == loadedSize) {
                if (isAdReady()) {
                    onAdLoaded()
                    return
                }
            } else {
                destroyMainThread(adView)
                loadedSize = size
                AdView(contextService.context).apply {
                    adView = this
                    setBackgroundColor(Color.TRANSPARENT)
                    adSize = AdMobUtils.toGoogleAdSize(size, contextService)
                    adUnitId = this@AdMobBannerAgent.adUnitId
                }
            }
            // The agent is refreshable when it is overpriced or when the refresh interval is any
            // value other than 30.
            isRefreshable = isOverpriced || adSettings.bannerRefreshInterval != 30
            super.requestAd()
            requestMainThread()
        }

        /**
         * Runs on the main thread for targets passed to destroyMainThread. Only AdView targets are
         * destroyed here, beyond what the base class does.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AdView) {
                target.destroy()
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(adView)
            adView = null
        }

        override fun getView(): AdView? {
            return adView
        }

        /**
         * Recomputes refreshability, as requestAd does, before showing, and resumes the view that
         * was paused in onRequestMainThread or hideAd.
         */
        override fun showAd() {
            isRefreshable = isOverpriced || adSettings.bannerRefreshInterval != 30
            super.showAd()
            adView!!.resume()
        }

        override fun hideAd() {
            adView?.pause()
            super.hideAd()
        }

        /**
         * Discards the view after a failure so that the next requestAd takes the rebuild path.
         */
        override fun onAdFailedToLoad(message: String?, delay: Float) {
            destroyMainThread(adView)
            adView = null
            super.onAdFailedToLoad(message, delay)
        }

        override fun getVersionInfo(): String = "20.2.0"
    }

    /**
     * Stands apart from the mediation agents: it is loaded and shown directly through the
     * CASAppOpen manager, and the fixed values below are what it reports about itself.
     */
    private class AdMobAppOpenAd constructor(
        private val adUnitId: String,
        manager: CASAppOpen
    ) : AppOpenAd.AppOpenAdLoadCallback(), AppOpenAdAdapter, AdStatusHandler {

        override fun getVersionInfo(): String = ""

        override fun getNetwork(): String = "AdMob"

        override fun getIdentifier(): String = "AdMob"

        override fun getPriceAccuracy(): Int = 2

        override fun getCpm(): Double = 0.0

        override fun getAdType(): AdType = AdType.None

        override fun getError(): String = ""

        override fun getStatus(): String = ""

        override fun toggleIgnoreMode() {
            // App Open ad has no ignore mode
        }

        private var appOpenAd: AppOpenAd? = null
        private var callback: LoadAdCallback? = null

        /**
         * Builds its request from the global CAS settings rather than from agent metadata. The
         * callback is kept until the SDK answers once, through onAdLoaded or onAdFailedToLoad.
         */
        override fun loadAd(
            context: Context,
            landscape: Boolean,
            loadCallback: LoadAdCallback?
        ) {
            callback = loadCallback
            val builder = AdRequest.Builder()
            val extras = Bundle()
            // Adds "npa" only when userConsent is 2, and "rdp" only when ccpaStatus is 1.
            if (CAS.getSettings().userConsent == 2) {
                extras.putString("npa", "1")
            }
            if (CAS.getSettings().ccpaStatus == 1) {
                extras.putInt("rdp", 1)
            }
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            val location: Location? = CAS.getTargetingOptions().location
            if (location != null) {
                builder.setLocation(location)
            }
            val request = builder.build()
            AppOpenAd.load(
                context,
                adUnitId,
                request,
                if (landscape)
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
                else
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                this
            )
        }

        override fun isAdAvailable(): Boolean {
            return isAdCached()
        }

        override fun isAdCached(): Boolean = appOpenAd != null

        override fun show(
            activity: Activity,
            adCallback: AdCallback?,
            immersiveMode: Boolean
        ) {
            // Each loaded ad can be shown only once: the field is cleared before showing, so
            // isAdCached becomes false until the next load.
            val ad = appOpenAd
            if (ad == null) {
                adCallback?.onShowFailed("Not ready")
                return
            }
            appOpenAd = null
            // Without an adCallback, no content callback is attached and the show events are not
            // forwarded.
            if (adCallback != null) {
                ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        adCallback.onClosed()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                        adCallback.onShowFailed(adError?.message ?: "Unknown")
                    }

                    override fun onAdShowedFullScreenContent() {
                        adCallback.onShown(this@AdMobAppOpenAd)
                    }
                }
            }
            if (immersiveMode) {
                ad.setImmersiveMode(immersiveMode)
            }
            ad.show(activity)
        }

        /**
         * Exceptions thrown by the caller's callback are logged rather than passed back into the
         * SDK. Clearing the callback afterwards makes each load notify at most once.
         */
        override fun onAdLoaded(ad: AppOpenAd) {
            appOpenAd = ad
            try {
                callback?.onAdLoaded()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched App Open Ad exception on loaded", e)
            }
            callback = null
        }

        /**
         * Drops any previously held ad and converts the SDK error code and message into a CAS
         * AdError.
         */
        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            appOpenAd = null
            try {
                callback?.onAdFailedToLoad(
                    com.cleversolutions.ads.AdError(loadAdError.code, loadAdError.message)
                )
            } catch (e: Throwable) {
                Log.e("CAS", "Catched App Open Ad exception on loaded", e)
            }
            callback = null
        }
    }

    /**
     * Shared by the interstitial and rewarded agents. It maps full-screen show events onto the
     * agent, passing 0L and the error text, or "Internal" when the error is null, on a failed
     * show.
     */
    private class AdMobFullScreenCallback constructor(private val agent: MediationAgent) :
        FullScreenContentCallback() {

        override fun onAdShowedFullScreenContent() {
            agent.onAdShown()
        }

        override fun onAdDismissedFullScreenContent() {
            agent.onAdClosed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
            agent.showFailed(adError?.toString() ?: "Internal", 0L)
        }

        override fun onAdImpression() {
        }

    }

    /**
     * Banner event bridge: an opened banner is reported to the agent as shown, and a null load
     * error is passed on as a null message.
     */
    private class AdMobListener constructor(
        private val agent: MediationAgent
    ) : AdListener() {

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdClicked() {
            agent.onAdClicked()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
            agent.onAdFailedToLoad(loadAdError?.message)
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }
    }
}
