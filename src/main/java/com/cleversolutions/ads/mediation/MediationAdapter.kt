package com.cleversolutions.ads.mediation

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdsSdk

/**
 * One ad network: starts its SDK once and creates an agent per provider and ad type.
 *
 * [state] holds the codes that the waterfall reads: [STATE_READY] initialized,
 * [STATE_INITIALIZING] waiting for the SDK, [STATE_NOT_STARTED] not started yet (the waterfall
 * starts it), [STATE_FAILED] the SDK failed to initialize.
 */
abstract class MediationAdapter(val net: String) {
    @Volatile
    var state = STATE_NOT_STARTED
        private set

    var errorMessage = ""
        private set

    /**
     * The application id of the network, read from the settings
     */
    var appID = ""

    private val initListeners = ArrayList<MediationInitListener>()
    private var lockCount = 0
    private var waitsUnlock = false

    /**
     * Adapters that initialize as soon as the manager starts, before any waterfall needs them
     */
    open val isEarlyInit: Boolean get() = false

    val contextService: ContextService
        get() = com.cleversolutions.internal.ContextService.instance

    val settings: AdsSettings get() = CAS.getSettings()

    val isDemoAdMode: Boolean get() = CAS.manager?.isDemoAdMode() ?: false

    open fun getVersionAndVerify(): String = ""

    open fun getRequiredVersion(): String = ""

    open fun getAdapterVersion(): String = getVersionAndVerify()

    /**
     * Called for each provider of this network when the settings are read, before any agent.
     */
    open fun prepareSettings(info: MediationInfo) {}

    /**
     * Starts the network SDK on the main thread; ends with [onInitialized].
     */
    protected abstract fun initMain()

    /**
     * Starts the SDK in a process other than the application's main one.
     */
    open fun onInitSecondProcess(context: Context) {}

    open fun onDebugModeChanged(isDebug: Boolean) {}

    open fun onMuteAdSoundsChanged(muted: Boolean) {}

    open fun initBanner(info: MediationInfo): MediationBannerAgent =
        throw NotImplementedError("Not supported type Banner")

    open fun initInterstitial(info: MediationInfo): MediationAgent =
        throw NotImplementedError("Not supported type Interstitial")

    open fun initRewarded(info: MediationInfo): MediationAgent =
        throw NotImplementedError("Not supported type Rewarded")

    /**
     * Creates the network's App Open ad of the ad unit [settings] for [manager].
     */
    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter =
        throw NotImplementedError("Not supported type App Open")

    fun subscribeOnInit(listener: MediationInitListener) {
        synchronized(initListeners) {
            if (!initListeners.contains(listener)) initListeners.add(listener)
        }
    }

    /**
     * Starts the initialization once; while another network holds it, it waits for the release.
     */
    fun initialize() {
        synchronized(this) {
            if (state != STATE_NOT_STARTED) return
            state = STATE_INITIALIZING
        }
        startInit()
    }

    private fun startInit() {
        CASHandler.main {
            // Checked on the main thread, where the holding network's initMain takes the lock
            synchronized(this) {
                if (lockCount > 0) {
                    log("Initialization waits for another network")
                    waitsUnlock = true
                    return@main
                }
            }
            try {
                initMain()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched $net initialization", e)
                onInitialized(false, e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Ends the initialization and tells the waiting waterfalls.
     */
    fun onInitialized(success: Boolean, error: String) {
        CASHandler.post {
            state = if (success) STATE_READY else STATE_FAILED
            errorMessage = error
            if (success) log("Initialized") else warning("Initialization failed: $error")
            val listeners = synchronized(initListeners) {
                ArrayList(initListeners).also { initListeners.clear() }
            }
            for (listener in listeners) {
                try {
                    listener.onMediationInitialized(this)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched $net init listener", e)
                }
            }
        }
    }

    /**
     * Reports a successful initialization after [delay] milliseconds.
     */
    fun onInitializeDelayed(delay: Long = 1000L) {
        CASHandler.post(delay) { onInitialized(true, "") }
    }

    /**
     * Holds the initialization of the network [net] until [unlockInitializeNetwork].
     */
    fun lockInitializeNetwork(net: String) {
        AdsSdk.getAdapter(net)?.let { synchronized(it) { it.lockCount++ } }
    }

    fun unlockInitializeNetwork(net: String) {
        val adapter = AdsSdk.getAdapter(net) ?: return
        val start = synchronized(adapter) {
            if (adapter.lockCount > 0) adapter.lockCount--
            (adapter.lockCount == 0 && adapter.waitsUnlock).also {
                if (it) adapter.waitsUnlock = false
            }
        }
        if (start) adapter.startInit()
    }

    /**
     * @return the value of the application's manifest meta-data [key], or null
     */
    fun getMetaData(key: String): String? = readMetaData(contextService.context, key)

    /**
     * @return the static field [fieldName] of the class [className] as text, or "" when absent
     */
    fun getConstValue(className: String, fieldName: String): String {
        return try {
            Class.forName(className).getField(fieldName).get(null)?.toString() ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    fun log(message: String) {
        if (AdsSdk.isLogEnabled) Log.d("CAS", "[$net] $message")
    }

    fun warning(message: String) {
        Log.w("CAS", "[$net] $message")
    }

    companion object {
        const val STATE_READY = 0
        const val STATE_INITIALIZING = 1
        const val STATE_NOT_STARTED = 4
        const val STATE_FAILED = 5

        internal fun readMetaData(context: Context, key: String): String? {
            return try {
                context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA
                ).metaData?.get(key)?.toString()
            } catch (e: Throwable) {
                null
            }
        }
    }
}
