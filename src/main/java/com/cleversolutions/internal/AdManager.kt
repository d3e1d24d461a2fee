/*
 * Builds and runs one manager's ad waterfalls. initialize registers the manager for app pause
 * events. Then, on the CASHandler worker thread, it parses the raw settings resource and lets each
 * listed network adapter prepare its settings. It creates one banner waterfall and two fullscreen
 * waterfalls and fills them with providers in per-type order. It starts early adapters, enables
 * the waterfalls whose flag is set in enabledTypes, and reports the result on the main thread.
 * Most public calls, such as show, load, setEnabled, pause and resume, post their work to the
 * worker thread, where the waterfalls map is filled.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.SystemClock
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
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
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASWeakActivity
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The manager that [com.cleversolutions.ads.android.CAS.initialize] returns: reads the mediation
 * settings and runs one waterfall per ad type.
 */
internal class AdManager(
    private val managerID: String,
    private var enabledTypes: Int,
    private val demoMode: Boolean,
    private val onInit: OnInitializationListener?
) : MediationManager, CASWeakActivity.AppPauseListener {

    val settings = CAS.settingsImpl

    /**
     * Holds empty settings until initialize replaces it on the worker thread. It stays empty when
     * reading or parsing fails.
     */
    var settingsData = SettingsData(null, emptyArray(), emptyMap())
        private set

    /**
     * Set by onPause and cleared by onResume; show refuses every request while it is set.
     */
    val paused = AtomicBoolean(false)

    /**
     * While true, any show request fails with "Ad already displayed"; onFullscreenShown sets it.
     */
    @Volatile
    var isFullscreenAdVisible = false

    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    private val onStatusChanged = CASEvent<AdStatusListener>()

    /**
     * Keyed by ad type and empty until the worker task in initialize fills it. Lookups before then
     * give null, so callers fall back to a failure, false or an empty list.
     */
    private val waterfalls = HashMap<AdType, MediationWaterfall>()

    @Volatile
    private var bannerSize: AdSize = AdSize.getDefault()

    /**
     * The banner view that shows the banner ads, and its listener
     */
    @Volatile
    var bannerView = WeakReference<CASBannerView?>(null)

    @Volatile
    var bannerCallback: AdCallback? = null

    private var lastPageContent: LastPageAdContent? = null

    /**
     * Uptime in milliseconds of the last onPause; onResume subtracts it to get how long the app
     * was paused.
     */
    private var pauseTime = 0L

    /**
     * Reads the settings resource, sets up the waterfalls and tells [onInit] how it ended.
     */
    fun initialize(context: Context) {
        // Registered before the worker task runs, so pause and resume can arrive while settings
        // are still being read. Their handlers then loop over an empty map.
        CASWeakActivity.pauseListeners.add(this)
        CASHandler.post {
            val data = try {
                // A missing resource or malformed json throws here, which ends initialization as
                // failed with no waterfalls created.
                AgentParamsFactory.parseSettings(readSettings(context), demoMode)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched read mediation settings", e)
                finishInit(false, "Mediation settings not available: ${e.localizedMessage}")
                return@post
            }
            settingsData = data
            for (info in data.providers) {
                if (info == null) continue
                try {
                    // A network with no adapter class in the build gives null and is skipped. An
                    // exception from one adapter is logged, so the other adapters are still
                    // prepared.
                    val adapter = AdsSdk.getAdapter(info.net) ?: continue
                    // An app id already set on the adapter is kept over the one in the settings.
                    if (adapter.appID.isEmpty()) adapter.appID = info.appId
                    adapter.prepareSettings(info)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched prepare settings of ${info.net}", e)
                }
            }
            // Exactly these three types get a waterfall, so any other AdType gets null from
            // waterfall(type) and fails in show.
            waterfalls[AdType.Banner] = BannerWaterfall(this)
            waterfalls[AdType.Interstitial] = FullscreenWaterfall(AdType.Interstitial, this)
            waterfalls[AdType.Rewarded] = FullscreenWaterfall(AdType.Rewarded, this)
            // A type with no order array in the json gets an empty order from SettingsData.order.
            for ((type, waterfall) in waterfalls) {
                waterfall.setupProviders(data.order(type), data.providers)
            }
            for (info in data.providers) {
                val adapter = info?.let { AdsSdk.getAdapter(it.net) } ?: continue
                if (adapter.isEarlyInit) adapter.initialize()
            }
            // A type is enabled only when its flag bit is set; for example, with only
            // Interstitial's flag in enabledTypes, just that waterfall starts.
            for ((type, waterfall) in waterfalls) {
                if (enabledTypes and type.toFlag() != 0) waterfall.enable()
            }
            // Success is reported even when no provider had an adapter in the build.
            finishInit(true, null)
        }
    }

    private fun readSettings(context: Context): String {
        // getIdentifier returns 0 when no raw resource with this name exists in the app package.
        val id = context.resources.getIdentifier(SETTINGS_RESOURCE, "raw", context.packageName)
        if (id == 0) throw Resources.NotFoundException("raw/$SETTINGS_RESOURCE")
        return context.resources.openRawResource(id).bufferedReader().use { it.readText() }
    }

    private fun finishInit(success: Boolean, error: String?) {
        // The listener runs on the main thread, and its exceptions are logged here instead of
        // reaching the handler.
        CASHandler.main {
            try {
                onInit?.onInitialization(success, error)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched initialization listener", e)
            }
        }
    }

    fun isDemoAdMode(): Boolean = demoMode

    internal fun waterfall(type: AdType): MediationWaterfall? = waterfalls[type]

    /**
     * Tells the status listeners of an agent that is new, moved or changed its state.
     */
    fun onAgentUpdated(agent: MediationAgent) {
        // Walks the CASEvent list directly, without its lock. next is read before each call, so a
        // listener that removes itself during the call does not end the walk.
        var node = onStatusChanged.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(agent)
            } catch (e: Throwable) {
                // The exception is logged, and the walk goes on to the next listener.
                onStatusChanged.handlerException(e)
            }
            node = next
        }
    }

    /**
     * Called for an agent that takes a new place in a waterfall.
     */
    fun registerAgent(agent: MediationAgent) = onAgentUpdated(agent)

    override fun getOnStatusChanged() = onStatusChanged

    override fun getManagerID() = managerID

    override fun getEnabledAdTypes() = enabledTypes

    override fun isEnabled(type: AdType) = enabledTypes and type.toFlag() != 0

    override fun setEnabled(type: AdType, enabled: Boolean) {
        // The bit changes at once on the calling thread, so isEnabled gives the new value before
        // the waterfall is told on the worker. Turning Banner off clears only Banner's bit with
        // and-not.
        enabledTypes = if (enabled) enabledTypes or type.toFlag() else enabledTypes and type.toFlag().inv()
        CASHandler.post {
            val waterfall = waterfalls[type] ?: return@post
            if (enabled) waterfall.enable() else waterfall.onDisable("Disabled by the app")
        }
    }

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        lastPageContent = content
    }

    override fun getBannerSize() = bannerSize

    override fun setBannerSize(size: AdSize) {
        // An equal size returns early, so the banner waterfall hears only of real changes.
        if (size == bannerSize) return
        bannerSize = size
        CASHandler.post { (waterfalls[AdType.Banner] as? BannerWaterfall)?.onSizeChanged() }
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler?> =
        waterfalls[type]?.agentList ?: emptyList()

    override fun getMediationOrder(type: AdType): List<MediationInfo> =
        waterfalls[type]?.providerList ?: emptyList()

    /**
     * Read from shared preferences under the key prefix plus the type name. Gives null when there
     * are no preferences or no stored value.
     */
    override fun getLastActiveMediation(type: AdType): String? =
        ContextService.instance.preferences?.getString(LAST_SHOWN_KEY + type.name, null)

    override fun isAdReady(type: AdType): Boolean {
        // During the interval this gives false for interstitials even when a loaded ad is waiting.
        if (type == AdType.Interstitial && settings.isInterstitialIntervalActive()) return false
        return waterfalls[type]?.isAdReady ?: false
    }

    override fun loadInterstitial() {
        CASHandler.post { waterfalls[AdType.Interstitial]?.loadManually() }
    }

    override fun loadRewardedVideo() {
        CASHandler.post { waterfalls[AdType.Rewarded]?.loadManually() }
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASWeakActivity.set(activity)
        show(AdType.Interstitial, callback)
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASWeakActivity.set(activity)
        show(AdType.Rewarded, callback)
    }

    override fun show(type: AdType, callback: AdCallback?) {
        CASHandler.post {
            // The checks run in this order, so the first one that fails names the error. For
            // example, a manager that is both disabled and paused reports "Manager is disabled".
            val error = when {
                !isEnabled(type) -> "Manager is disabled"
                paused.get() -> "Manager is paused"
                isFullscreenAdVisible -> "Ad already displayed"
                type == AdType.Interstitial && settings.isInterstitialIntervalActive() ->
                    "Interval between impressions Ad has not yet passed"
                else -> null
            }
            val waterfall = waterfalls[type]
            // A type without a waterfall, which covers every type before initialize finishes,
            // fails with "Not supported type".
            if (error != null || waterfall == null) {
                showFailed(callback, error ?: "Not supported type")
                return@post
            }
            val inter = waterfalls[AdType.Interstitial]
            // A rewarded request is served by a ready interstitial only when the rewarded
            // waterfall has no ad, the app allows it, and the interstitial waterfall is ready.
            if (type == AdType.Rewarded && !waterfall.isAdReady
                && settings.isAllowInterstitialAdsWhenVideoCostAreLower() && inter?.isAdReady == true
            ) {
                inter.log("Shown instead of rewarded")
                inter.show(callback)
            } else {
                waterfall.show(callback)
            }
        }
    }

    private fun showFailed(callback: AdCallback?, error: String) {
        Log.w("CAS", "Show failed: $error")
        // The callback runs on the main thread; with a null callback the failure is only logged.
        CASHandler.main { callback?.onShowFailed(error) }
    }

    /**
     * Starts the interstitial interval when an interstitial is shown.
     */
    fun onFullscreenShown(type: AdType) {
        // This flag blocks further show calls. For interstitials, the time set below starts the
        // interval that isAdReady and show check.
        isFullscreenAdVisible = true
        if (type == AdType.Interstitial) settings.lastInterstitialTime = SystemClock.uptimeMillis()
    }

    override fun onPause() {
        paused.set(true)
        // pauseTime is set on the calling thread, before the waterfalls hear of the pause on the
        // worker.
        pauseTime = SystemClock.uptimeMillis()
        CASHandler.post {
            for (waterfall in waterfalls.values) waterfall.handleEvent(EVENT_PAUSE, 0L)
        }
    }

    override fun onResume() {
        paused.set(false)
        // For example, pausing at uptime 10000 and resuming at 25000 passes 15000 ms to each
        // waterfall with the resume event.
        val pausedFor = SystemClock.uptimeMillis() - pauseTime
        CASHandler.post {
            for (waterfall in waterfalls.values) waterfall.handleEvent(EVENT_RESUME, pausedFor)
        }
    }

    companion object {
        /**
         * These are the resource name read by readSettings, the preference key prefix used by
         * getLastActiveMediation, and the event names passed to handleEvent.
         */
        const val SETTINGS_RESOURCE = "cas_settings"
        const val LAST_SHOWN_KEY = "lastadsinfoshowmediation"
        const val EVENT_PAUSE = "pause"
        const val EVENT_RESUME = "resume"
    }
}
