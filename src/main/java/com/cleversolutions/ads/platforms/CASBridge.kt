package com.cleversolutions.ads.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.CASLogger
import com.google.gson.Gson

@Keep
class CASBridge @SuppressLint("MissingPermission") constructor(
    val activity: Activity,
    appID: String?, adTypes: Int, demoMode: Boolean, onInit: OnInitializationListener?
) : AdStatusListener {
    constructor(
        activity: Activity, appID: String?, adTypes: Int,
        pluginName: String?, pluginVersion: String?, demoMode: Int
    )
            : this(activity, InitInfo(appID, adTypes, pluginName, pluginVersion, demoMode))

    constructor(activity: Activity, json: String) : this(activity, parseInitInfo(json))

    /**
     * Runs the primary constructor first, so manager and banner already exist when the plugin
     * settings, position and size are applied here.
     */
    constructor(activity: Activity, info: InitInfo) : this(
        activity, info.appID, info.adTypes, info.demoMode == 1, null
    ) {
        CAS.getSettings().setPluginPlatform(info.pluginName, info.pluginVersion)
        // An out-of-range position index is ignored and the banner keeps its current position.
        if (info.bPosition > -1 && info.bPosition < adPositions.size) {
            banner.position = adPositions[info.bPosition]
        }
        // A 0 x 0 size from the info leaves the manager's current banner size unchanged.
        setBannerSize(info.bSizeW, info.bSizeH)
    }

    private companion object {
        private val adTypes = AdType.values()
        private val adPositions = AdPosition.values()

        /**
         * Holds each bridge by its manager ID until freeManager removes it.
         */
        private var cacheManagers: MutableMap<String, CASBridge> = LinkedHashMap()

        /**
         * Malformed json never throws; it falls back to an InitInfo with the default values.
         */
        fun parseInitInfo(json: String): InitInfo {
            return try {
                Gson().fromJson(json, InitInfo::class.java)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched ", e)
                InitInfo()
            }
        }

        /**
         * Turns a bridge integer into an AdType, or returns null after logging when the index is
         * outside 0 until the number of AdType values.
         */
        fun getAdTypeByIndex(index: Int, method: String): AdType? {
            return if (index > -1 && index < adTypes.size) {
                adTypes[index]
            } else {
                Log.e(
                    "CAS", "CASBridge.$method skipped. Not found AdType by index $index.")
                null
            }
        }
    }

    @Keep
    class InitInfo(
        var appID: String? = null,
        var adTypes: Int = 15,
        var pluginName: String? = null,
        var pluginVersion: String? = null,
        var demoMode: Int = 0,
        var bPosition: Int = AdPosition.BottomCenter.ordinal,
        var bSizeW: Int = 320,
        var bSizeH: Int = 50
    )

    /**
     * Serializes the status of a mediation ad layer to json.
     */
    private fun adStatusHandlerToString(status: AdStatusHandler?, typeId: Int): String {
        /**
         * Handlers that are not MediationAgent give only type and an empty name, so readers must
         * treat the other fields as optional.
         */
        return if (status !is MediationAgent) {
            "{\"type\":$typeId,\"name\":\"\"}"
        } else "{" +
                "\"type\":$typeId," +
                "\"name\":\"${status.getIdentifier()}\"," +
                "\"state\":${status.currStatus.ordinal}," +
                "\"ready\":" + (if (status.isAdCached()) 1 else 0) + "," +
                "\"error\":${Gson().toJson(status.getError())}," +
                "\"version\":\"${status.getVersionInfo()}\"" +
                "}"
    }

    private val statusChangeListeners = CASEvent<CASBridgeStatusListener>()

    /**
     * Declaration order matters: manager must be initialized before banner and bannerActiveSize,
     * which read it.
     */
    private val manager: MediationManager = CAS.initialize(activity, appID, adTypes, demoMode, onInit)
    private var banner = CASBannerView(activity, manager, AdPosition.Undefined)
    private var bannerActiveSize: AdSize = manager.getBannerSize()

    private var bannerListener: AdCallback? = null
    private var interstitialListener: AdCallback? = null
    private var rewardedListener: AdCallback? = null

    private var bannerAttached = false
    private var visibleToggleJob: CASJob? = null

    @Deprecated("")
    val enabledAdTypes: Int
        get() = manager.getEnabledAdTypes()

    init {
        // Registers this bridge by manager ID; a second bridge with the same ID replaces the
        // earlier entry.
        cacheManagers[manager.getManagerID()] = this
    }

    /**
     * Free last instances
     */
    fun freeManager() {
        // The cleanup is posted to CASHandler rather than run inline, so listeners can still fire
        // until the posted block runs.
        CASHandler.post {
            manager.getOnStatusChanged().clear()
            manager.onAdLoadEvent.clear()
            statusChangeListeners.clear()
            manager.setEnabled(AdType.Banner, false)
            manager.setEnabled(AdType.Interstitial, false)
            manager.setEnabled(AdType.Rewarded, false)
            banner.setListener(null)
            bannerListener = null
            interstitialListener = null
            rewardedListener = null
            cacheManagers.remove(manager.getManagerID())
        }
    }

    /**
     * Add loading callback for any AdType
     */
    fun addAdLoadListener(listener: AdLoadCallback) {
        manager.onAdLoadEvent.add(listener)
    }

    /**
     * Remove loading callback for any AdType
     */
    fun removeAdLoadListener(listener: AdLoadCallback) {
        manager.onAdLoadEvent.remove(listener)
    }

    /**
     * Add listener for every new mediation ad layer status changing from any AdType
     */
    fun addStatusChangedListener(listener: CASBridgeStatusListener) {
        // This bridge subscribes to the manager only when its first listener arrives, so the
        // manager holds at most one subscription for it.
        if (statusChangeListeners.root == null) manager.getOnStatusChanged().add(this)
        statusChangeListeners.add(listener)
    }

    /**
     * Remove listener of status changed
     */
    fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
        statusChangeListeners.remove(listener)
        // Unsubscribes from the manager once the last listener is removed, mirroring
        // addStatusChangedListener.
        if (statusChangeListeners.root == null) manager.getOnStatusChanged().remove(this)
    }

    fun setListeners(
        bannerListener: AdCallback?,
        interListener: AdCallback?,
        rewardedListener: AdCallback?
    ) {
        this.bannerListener = bannerListener
        this.interstitialListener = interListener
        this.rewardedListener = rewardedListener
    }

    /**
     * Set LastPageAdContent for Interstitial in json format
     */
    fun setLastPageAdContent(contentJson: String?) {
        // Null or empty json clears the content; unparsable json is logged and leaves the previous
        // content in place.
        if (contentJson.isNullOrEmpty()) manager.setLastPageAdContent(null)
        else try {
            manager.setLastPageAdContent(
                Gson().fromJson(contentJson, LastPageAdContent::class.java)
            )
        } catch (e: Throwable) {
            Log.e("CAS", "Catched Last Page Ad Content", e)
        }
    }

    /**
     * AdType banner size in density-independent pixel.
     */
    val bannerWidth: Int
        get() = bannerActiveSize.width

    /**
     * AdType banner size in density-independent pixel.
     */
    val bannerHeight: Int
        get() = bannerActiveSize.height

    /**
     * AdType banner size in pixels.
     */
    val bannerWidthInPixels: Int
        get() = bannerActiveSize.widthPixels(activity)

    /**
     * AdType banner size in pixels.
     */
    val bannerHeightInPixels: Int
        get() = bannerActiveSize.heightPixels(activity)

    /**
     * AdType banner position in view.
     */
    val bannerPositionId: Int
        get() = banner.position.ordinal

    /**
     * Returns the status of every mediation ad layer by ordinal index
     * of type in [com.cleversolutions.ads.AdType].
     * Each entry has the fields "type", "name", "state", "ready", "error" and "version".
     *
     * type: Index in [com.cleversolutions.ads.AdType].
     *
     * name: Platform name for some action.
     *
     * state: Ordinal of the current status of the agent.
     *
     * ready: Integer 0 is "false" or 1 is "true".
     */
    fun getMediationStatus(type: Int): String {
        // An unknown type index yields an empty string, not an empty json object.
        getAdTypeByIndex(type, "getMediationStatus")?.let { adType ->
            manager.getMediationStatus(adType).let {
                // With two layers the result is {"infos":[{...},{...}]}; with none it is
                // {"infos":[]}.
                var result = "{\"infos\":["
                for (i in it.indices) {
                    val info = it[i]
                    if (i > 0) result += ","
                    result += adStatusHandlerToString(info, type)
                }
                return "$result]}"
            }
        }
        return ""
    }

    /**
     * Returns the mediation order by ordinal index
     * of type in [com.cleversolutions.ads.AdType].
     * Each entry has the field "name" with the platform identifier.
     */
    fun getMediationOrder(type: Int): String {
        getAdTypeByIndex(type, "getMediationStatus")?.let { adType ->
            manager.getMediationOrder(adType).let {
                var result = "{\"infos\":["
                for (i in it.indices) {
                    val info = it[i]
                    if (i > 0) result += ","
                    // Identifiers are inserted without escaping.
                    result += "{\"name\":\"${info.identifier}\"}"
                }
                return "$result]}"
            }
        }
        return ""
    }

    /**
     * Get identifier from Mediation info last activated Mediation AdsPlatform
     */
    fun getLastActiveMediation(type: Int): String {
        getAdTypeByIndex(type, "getLastActiveMediation")?.let {
            return manager.getLastActiveMediation(it) ?: ""
        }
        return ""
    }

    /**
     * Toggles ignore mode of the mediation ad layer with the identifier.
     */
    fun toggleIgnoreModeFor(type: Int, identifier: String) {
        val adType: AdType = getAdTypeByIndex(type, "toggleIgnoreModeFor")
                ?: return
        // The status list is read at the same index as the order list, so both are assumed to be
        // aligned.
        val index = manager.getMediationOrder(adType)
            .indexOfFirst { it.identifier == identifier }
        val status = if (index < 0) null
        else manager.getMediationStatus(adType)[index]
        if (status != null) status.toggleIgnoreMode() else Log.e(
            "CAS", "Ad Layer toggle ignore mode skipped. $identifier not found for $adType")
    }

    /**
     * Checks the ad status for the type
     */
    fun isAdReady(type: Int): Boolean {
        // The inner return leaves the function directly; the elvis supplies false only for an
        // unknown index.
        return getAdTypeByIndex(type, "isAdReade")?.let {
            return manager.isAdReady(it)
        } ?: false
    }

    /**
     * Checks the enabled status for the type
     */
    fun isEnabled(type: Int): Boolean {
        return getAdTypeByIndex(type, "isEnabled")?.let {
            return manager.isEnabled(it)
        } ?: false
    }

    /**
     * Enable (true) or disable (false) for AdType.
     * @param type Ordinal index of type in [com.cleversolutions.ads.AdType].
     */
    fun enableAd(type: Int, enable: Boolean) {
        getAdTypeByIndex(type, "enableAd")?.let {
            manager.setEnabled(it, enable)
        }
    }

    /**
     * Requests for load new ad
     * @param type Ordinal index of type in [com.cleversolutions.ads.AdType].
     */
    fun loadAd(type: Int) {
        // Banner loads go through the banner view, the other types through the manager.
        if (type == AdType.Banner.ordinal) {
            banner.loadNextAd()
        } else if (type == AdType.Interstitial.ordinal) {
            manager.loadInterstitial()
        } else if (type == AdType.Rewarded.ordinal) {
            manager.loadRewardedVideo()
        } else Log.w(
            "CAS", "Framework bridge call load ad for unknown type id: $type")
    }

    /**
     * Updates the banner position and size.
     * @param positionID the ordinal position id value in [com.cleversolutions.ads.AdPosition] for
     * the banner view.
     * @param w banner width passed to [setBannerSize].
     * @param h banner height passed to [setBannerSize].
     */
    fun refreshBannerView(positionID: Int, w: Int, h: Int) {
        // Position is changed only when it differs, but the size is always passed on.
        if (positionID != bannerPositionId) setBannerPositionId(positionID)
        setBannerSize(w, h)
    }

    /**
     * Change banner position to other value from [AdPosition]
     */
    fun setBannerPositionId(value: Int) {
        if (value > -1 && value < adPositions.size) {
            banner.position = adPositions[value]
        } else Log.e("CAS", "Framework bridge call change banner position with unknown id: $value")
    }

    /**
     * Setup banner size. Width and Height are in density-independent pixels (dp).
     * -1 x -1 selects the adaptive banner, 1 x 1 the smart banner,
     * 320 x 50, 728 x 90 and 300 x 250 the matching sizes in [com.cleversolutions.ads.AdSize],
     * any other values the default size. 0 x 0 keeps the current size.
     */
    fun setBannerSize(w: Int, h: Int) {
        // 0 x 0 is the "keep current size" signal.
        if (w == 0 && h == 0) return
        if (w == -1 && h == -1) {
            // Adaptive size is computed again only when the active size is not already adaptive.
            if (!bannerActiveSize.isAdaptive) {
                val size = AdSize.getAdaptiveBannerInScreen(activity)
                bannerActiveSize = size
                manager.setBannerSize(size)
            }
        } else {
            val actualSize = if (w == 1 && h == 1) {
                AdSize.getSmartBanner(activity)
            } else if (w == 320 && h == 50) {
                AdSize.BANNER
            } else if (w == 728 && h == 90) {
                AdSize.LEADERBOARD
            } else if (w == 300 && h == 250) {
                AdSize.MEDIUM_RECTANGLE
            } else {
                // Any unlisted pair, such as 400 x 60, falls back to the default size.
                AdSize.getDefault()
            }
            // Sizes are compared by width and height, so an equal size does not trigger a banner
            // update.
            if (bannerActiveSize.width != actualSize.width || bannerActiveSize.height != actualSize.height) {
                manager.setBannerSize(actualSize)
                bannerActiveSize = actualSize
            }
        }
    }

    /**
     * Setup constant banner size, which be set.
     * @param sizeId integer ID in [com.cleversolutions.ads.AdSize] for banner view.
     */
    fun setBannerSizeId(sizeId: Int) {
        val actualSize: AdSize = if (sizeId == 1) {
            AdSize.BANNER
        } else if (sizeId == 2) {
            AdSize.getAdaptiveBannerInScreen(activity)
        } else if (sizeId == 3) {
            AdSize.getSmartBanner(activity)
        } else if (sizeId == 4) {
            AdSize.LEADERBOARD
        } else if (sizeId == 5) {
            AdSize.MEDIUM_RECTANGLE
        } else {
            Log.w(
                "CAS", "Framework bridge call change banner size with unknown id: $sizeId")
            return
        }
        // Unlike setBannerSize, this compares AdSize objects directly.
        if (actualSize != bannerActiveSize) {
            bannerActiveSize = actualSize
            manager.setBannerSize(actualSize)
        }
    }

    /**
     * Setup listeners for ads and show ad of the specified type.
     * @param type Ordinal index of type in [com.cleversolutions.ads.AdType].
     */
    fun show(type: Int, callback: AdCallback?) {
        // A null callback clears the stored listener for that type before showing.
        if (type == AdType.Banner.ordinal) {
            bannerListener = callback
        } else if (type == AdType.Interstitial.ordinal) {
            interstitialListener = callback
        } else if (type == AdType.Rewarded.ordinal) {
            rewardedListener = callback
        } else Log.w(
            "CAS", "Framework bridge call load ad for unknown type id: $type")
        showAd(type)
    }

    /**
     * Show ad of the specified type.
     * @param type Ordinal index of type in [com.cleversolutions.ads.AdType].
     */
    fun showAd(type: Int) {
        if (type == AdType.Banner.ordinal) {
            // Cancelling the pending toggle job keeps a later show or hide from being overtaken by
            // an earlier one.
            visibleToggleJob?.cancel()
            // View work must run on the main thread.
            visibleToggleJob = CASHandler.main {
                if (CASLogger.isDebugEnabled()) Log.d(
                    "CAS", "CASBridge.show banner main thread")
                banner.setListener(bannerListener)
                if (bannerAttached) {
                    banner.visibility = View.VISIBLE
                } else {
                    // The banner is added to the content view only once, with a full-screen frame;
                    // later calls just make it visible.
                    activity.addContentView(
                        banner, ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    bannerAttached = true
                }
                banner.bringToFront()
                // Assigning the position to itself re-applies the layout after attaching or
                // bringing the view to front.
                banner.position = banner.position
            }
        } else if (type == AdType.Interstitial.ordinal) {
            manager.show(AdType.Interstitial, interstitialListener)
        } else if (type == AdType.Rewarded.ordinal) {
            manager.show(AdType.Rewarded, rewardedListener)
        } else Log.w(
            "CAS", "Framework bridge call show ad for unknown type id: $type")
    }

    /**
     * Hide banner view.
     */
    fun hideBanner() {
        visibleToggleJob?.cancel()
        visibleToggleJob = CASHandler.main {
            if (CASLogger.isDebugEnabled()) Log.d(
                "CAS", "CASBanner.hideBanner main thread")
            // Uses GONE rather than detaching, so the view stays attached for the next show.
            if (bannerAttached) banner.visibility = View.GONE
        }
    }

    override fun onAdStatusChanged(status: AdStatusHandler) {
        val data = adStatusHandlerToString(status, status.getAdType().ordinal)
        // Next is read before the call so a listener can remove itself while the list is being
        // walked.
        var node = statusChangeListeners.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(data)
            } catch (e: Throwable) {
                // One throwing listener does not stop delivery to the rest.
                statusChangeListeners.handlerException(e)
            }
            node = next
        }
    }
}
