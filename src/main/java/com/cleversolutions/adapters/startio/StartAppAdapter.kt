/*
 * Connects the Start.io SDK to the CAS mediation layer. The adapter reads an app id from the
 * mediation settings. It refuses to start when that id is empty, or on Android 8/8.1 devices with
 * under 1500 MiB of RAM. Otherwise it passes itself as a Runnable to CASHandler.main, and run()
 * applies targeting, test mode and consent before calling StartAppSDK.init. Each placement gets an
 * agent built from its settings: StartAppFullscreenAgent wraps a StartAppAd for interstitials and
 * rewarded ads, and StartAppBannerAgent puts a Start.io banner view inside a FrameLayout. Both
 * agents turn SDK callbacks into CAS lifecycle events and report any error text containing "204"
 * as "No Fill".
 */
package com.cleversolutions.adapters.startio

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.banner.BannerBase
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.Mrec
import com.startapp.sdk.ads.banner.banner3d.Banner3D
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.SDKAdPreferences
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.adlisteners.VideoListener
import com.startapp.sdk.adsbase.model.AdPreferences
import org.json.JSONException
import org.json.JSONObject

class StartAppAdapter : MediationAdapter("StartApp"), Runnable, VideoListener {

    override fun getAdapterVersion(): String = "4.8.9.1"

    override fun getRequiredVersion(): String = "4.8.9"

    override fun getVersionAndVerify(): String {
        return StartAppSDK.getVersion()
    }

    @Throws(JSONException::class)
    override fun prepareSettings(info: MediationInfo) {
        // Stores the enum's ordinal rather than the enum, so the default depends on
        // LoadingManagerMode's declaration order.
        info.setLoadingModeDefault(LoadingManagerMode.HighPerformance.ordinal)
        // A non-empty appID is kept as is; if neither key is present, getString falls back to an
        // empty default and initMain then stops with "App id is empty".
        if (appID.isEmpty()) {
            appID = info.getString("aplicationID", "ApplicationId", "")
        }
    }

    override fun run() {
        // Any throw during setup reports a failed initialization with the exception text. A
        // consent failure only logs a warning, and initialization still goes on to
        // onInitializeDelayed.
        try {
            val context = contextService.context
            CAS.getTargetingOptions().apply {
                val adPrefs = SDKAdPreferences()
                // An age of 0 counts as unset and is not sent.
                if (age != 0) {
                    adPrefs.setAge(age)
                }
                // Gender codes other than 1 and 2 leave gender unset in the preferences.
                when (gender) {
                    1 -> adPrefs.setGender(SDKAdPreferences.Gender.MALE)
                    2 -> adPrefs.setGender(SDKAdPreferences.Gender.FEMALE)
                }
                if (isDemoAdMode) {
                    StartAppSDK.setTestAdsEnabled(true)
                }
                // disableSplash and enableConsent are called before StartAppSDK.init; the false
                // turns the SDK's own consent option off.
                StartAppAd.disableSplash()
                StartAppAd.enableConsent(context, false)
                StartAppSDK.init(context, appID, adPrefs, false)
            }
            try {
                applyUserConsent(context)
            } catch (e: Throwable) {
                warning(e.toString())
            }
            onInitializeDelayed()
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
        }
    }

    private fun applyUserConsent(context: Context) {
        // A StA_gdpr metadata value takes priority, and only "1" counts as consent. Without it,
        // settings.userConsent 1 grants consent, other nonzero values deny it, and 0 returns
        // without telling the SDK anything.
        val metaData = getMetaData("StA_gdpr")
        val hasConsent = if (metaData == null) {
            val userConsent = settings.userConsent
            if (userConsent == 0) return
            userConsent == 1
        } else {
            metaData == "1"
        }
        StartAppSDK.setUserConsent(context, "pas", System.currentTimeMillis(), hasConsent)
    }

    // Reads an optional tag value as text
    private fun readTag(settings: JSONObject, field: String): String? {
        // opt returns null for a missing key, so an absent tag gives null. Non-string values
        // become their toString text, e.g. the number 123 gives "123".
        val value = settings.opt(field)
        if (value is String) {
            return value
        }
        return value?.toString()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Demo placements pass no tag and a floor of 0.0. Because 0.0 is neither positive nor
        // negative, the agent sets no minimum CPM at all.
        return if (info.isDemo) {
            StartAppFullscreenAgent(StartAppAd.AdMode.AUTOMATIC, null, 0.0)
        } else {
            val settings = info.readSettings()
            // A missing inter_ecpm becomes -1.0, which makes the agent fall back to getCpm() as
            // the floor when that is positive.
            StartAppFullscreenAgent(StartAppAd.AdMode.AUTOMATIC,
                readTag(settings, "inter_tag"),
                settings.optDouble("inter_ecpm", -1.0))
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return if (info.isDemo) {
            StartAppFullscreenAgent(StartAppAd.AdMode.REWARDED_VIDEO, null, 0.0)
        } else {
            val settings = info.readSettings()
            StartAppFullscreenAgent(StartAppAd.AdMode.REWARDED_VIDEO,
                readTag(settings, "reward_tag"),
                settings.optDouble("reward_ecpm", -1.0))
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return if (info.isDemo) {
            StartAppBannerAgent(null, 0.0, false)
        } else {
            val settings = info.readSettings()
            StartAppBannerAgent(readTag(settings, "banner_tag"),
                settings.optDouble("banner_ecpm", -1.0),
                settings.optInt("banner_3DMode", 0) > 0)
        }
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "App id is empty")
            return
        }
        // Only API 26 and 27 are checked. For example, 1 GiB of total memory gives 1024 < 1500 and
        // fails, while 2 GiB gives 2048 and proceeds.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            val activityManager =
                contextService.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            if (memoryInfo.totalMem / 1048576L < 1500L) {
                onInitialized(false, "Not supported Android 8")
                return
            }
        }
        CASHandler.main(this)
    }

    override fun onVideoCompleted() {}

    /**
     * Holds one StartAppAd per request, created on the main thread and dropped on dispose, so
     * isAdCached is false until a request has run.
     */
    private class StartAppFullscreenAgent(
        private val adMode: StartAppAd.AdMode,
        private val adTag: String?,
        private val minEcpm: Double
    ) : MediationAgent(), AdEventListener, AdDisplayListener, VideoListener {

        private var startAppAd: StartAppAd? = null

        override fun isAdCached(): Boolean {
            return super.isAdCached() && startAppAd != null
        }

        override fun isAdReady(): Boolean {
            // Needs both the base readiness and the SDK's isReady, which is read through the
            // main-thread check.
            return super.isAdReady() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return startAppAd?.isReady ?: false
        }

        override fun onRequestMainThread() {
            val startAppAd = StartAppAd(contextService.context)
            // Only rewarded ads register a video listener.
            if (adMode == StartAppAd.AdMode.REWARDED_VIDEO) {
                startAppAd.setVideoListener(this)
            }
            val adPrefs = AdPreferences()
            if (adSettings.mutedAdSounds) {
                adPrefs.muteVideo()
            }
            // A positive configured floor wins, -1 (unset) falls back to getCpm() when positive,
            // and 0 sets no floor. For example, minEcpm -1 with getCpm() 2.5 gives a floor of 2.5.
            if (minEcpm > 0) {
                adPrefs.setMinCpm(minEcpm)
            } else if (minEcpm < 0 && getCpm() > 0) {
                adPrefs.setMinCpm(getCpm())
            }
            if (!adTag.isNullOrEmpty()) {
                adPrefs.setAdTag(adTag)
            }
            // Stored before loadAd, so the instance is in place when load callbacks arrive.
            this.startAppAd = startAppAd
            startAppAd.loadAd(adMode, adPrefs, this)
        }

        override fun requestAd() = requestMainThread()

        override fun showAd() {
            val appAd = startAppAd
            // Showing before any request throws IllegalStateException.
            checkNotNull(appAd)
            (context as? Activity)?.let {
                appAd.setContext(it)
            }
            appAd.showAd(adTag, this)
        }

        override fun disposeAd() {
            super.disposeAd()
            // The video listener is cleared before the reference is dropped.
            startAppAd?.setVideoListener(null)
            startAppAd = null
        }

        // AdsBase Listener
        override fun onReceiveAd(ad: Ad?) {
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            val message = ad?.errorMessage
            // Any message containing "204" becomes "No Fill"; any other text, or null, is passed
            // through unchanged.
            if (message?.contains("204") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(ad?.errorMessage)
            }
        }

        // VideoListener
        override fun onVideoCompleted() {
            // Start.io send event on AdHidden
        }

        // AdDisplayListener
        override fun adHidden(ad: Ad?) {
            // onAdCompleted fires on every hide, interstitials included, and always comes before
            // onAdClosed.
            onAdCompleted()
            onAdClosed()
        }

        override fun adDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun adClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun adNotDisplayed(ad: Ad?) {
            // Falls back to "Internal" when the SDK gives no message, with -1 as the error code.
            showFailed(ad?.errorMessage ?: "Internal", -1L)
        }

        override fun getVersionInfo() = StartAppSDK.getVersion()
    }

    /**
     * The banner view is built on the main thread inside a full-size FrameLayout. adReceived marks
     * a fresh SDK load so that the next showAd can reattach the view.
     */
    private class StartAppBannerAgent(
        private val adTag: String?,
        private val minEcpm: Double,
        private val use3DMode: Boolean,
    ) : MediationBannerAgent(), BannerListener {

        private var view: FrameLayout? = null
        private var banner: BannerBase? = null
        private var adReceived: Boolean = false

        override fun getView() = view

        override fun onRequestMainThread() {
            val activity = findActivity()
            var banner: BannerBase? = null
            try {
                val frame = FrameLayout(activity)
                frame.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                val adPrefs = AdPreferences()
                if (minEcpm > 0) {
                    adPrefs.setMinCpm(minEcpm)
                } else if (minEcpm < 0 && getCpm() > 0) {
                    adPrefs.setMinCpm(getCpm())
                }
                if (!adTag.isNullOrEmpty()) {
                    adPrefs.setAdTag(adTag)
                }
                // A medium rectangle always uses Mrec, whatever use3DMode says; other sizes pick
                // Banner3D or Banner.
                banner = if (size == AdSize.MEDIUM_RECTANGLE) {
                    Mrec(activity, adPrefs, this)
                } else if (use3DMode) {
                    Banner3D(activity, adPrefs, this)
                } else {
                    Banner(activity, adPrefs, this)
                }
                view = frame
                this.banner = banner
                // Loads with loadedSize's width and height, then adds the banner centred at that
                // size converted to pixels for its context.
                banner.loadAd(loadedSize.width, loadedSize.height)
                frame.addView(
                    banner,
                    FrameLayout.LayoutParams(
                        loadedSize.widthPixels(banner.context),
                        loadedSize.heightPixels(banner.context),
                        Gravity.CENTER
                    )
                )
            } catch (e: Throwable) {
                // On any failure, view and banner are cleared before the exception is rethrown, so
                // no half-built view is exposed.
                view = null
                this.banner = null
                throw e
            }
        }

        override fun requestAd() {
            // A banner that is already ready reports loaded without a new request. Otherwise
            // loadedSize is fixed to the current size before the view is built, and the base
            // requestAd runs after it.
            if (isAdReady()) {
                onAdLoaded()
            } else {
                loadedSize = size
                requestMainThread()
                super.requestAd()
            }
        }

        override fun showAd() {
            val appAd = banner
            checkNotNull(appAd)
            super.showAd()
            // Only a BannerStandard that has just loaded is detached and reattached, once.
            // Resetting adReceived makes later shows skip this step.
            if (adReceived && appAd is BannerStandard) {
                adReceived = false
                detachView()
                attachView()
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // Clears the load flag along with the view, so a disposed agent never triggers the
            // reattach.
            adReceived = false
            view = null
            banner = null
        }

        // Banner Listener
        override fun onClick(bannerView: View?) {
            onAdClicked()
        }

        override fun getVersionInfo() = StartAppSDK.getVersion()

        override fun onFailedToReceiveAd(bannerView: View?) {
            // Reads the message from the stored banner rather than from the view passed in.
            val msg = banner?.errorMessage
            if (msg?.contains("204") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(banner?.errorMessage)
            }
        }

        override fun onReceiveAd(bannerView: View?) {
            // The flag is set before onAdLoaded so that a show triggered by that event already
            // sees it.
            adReceived = true
            onAdLoaded()
        }

        /**
         * Impressions are not forwarded to CAS.
         */
        override fun onImpression(bannerView: View?) {
        }
    }
}
