package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.AgentStatus
import com.cleversolutions.internal.AgentsManager
import com.cleversolutions.internal.ContextService
import com.cleversolutions.internal.AdsSdk
import com.cleversolutions.targetad.AdShowException

import java.util.concurrent.Callable
import java.util.concurrent.TimeoutException

import kotlin.math.max

/**
 * Actions below 20 run through runAction. PROCESS_show, PROCESS_isAdReady and PROCESS_destroy run
 * through call, which returns a result.
 */
internal const val PROCESS_finish_load = 0
internal const val PROCESS_notify_show = 1
internal const val PROCESS_clicked = 2
internal const val PROCESS_completed = 3
internal const val PROCESS_closed = 4
internal const val PROCESS_toggle_mode = 5
internal const val PROCESS_remove_from_parent = 6
internal const val PROCESS_hide_banner = 7
internal const val PROCESS_start_visible_timer = 8
internal const val PROCESS_wrong_size = 10
internal const val PROCESS_show = 20
internal const val PROCESS_isAdReady = 21
internal const val PROCESS_destroy = 22

abstract class MediationAgent @JvmOverloads constructor(
    private val timeoutMultiplier: Int = 3
) : AdStatusHandler {

    private var cached = false
    internal var isOverpriced = false
    internal var message: String? = null
    internal var index = 0
    internal var manager: AgentsManager? = null
    internal var ecpm = 0.0

    /**
     * Time in MILLISECONDS to operation deadline
     */
    private var stateDeadline = 0L
    private var retryDelay = 0L
    private var requestStartTime = 0L
    internal var currStatus = AgentStatus.Pending

    val adSettings: AdsSettings get() = CAS.getSettings()

    /**
     * Without a manager, the agent is treated as demo.
     */
    val isDemo: Boolean
        get() = manager?.let { it.manager.isDemoAdMode() || it.providers[index].isDemo } ?: true

    /**
     * Time in SECONDS to the last request send
     */
    internal val lastResponseTime: Int
        get() = ((System.currentTimeMillis() - requestStartTime) / 1000L).toInt()

    @WorkerThread
    internal fun tryShowAd() {
        manager?.let {
            try {
                // The last shown network is stored per ad type. A failure to save is logged and
                // does not block showing.
                ContextService.instance.preferences?.edit()
                    ?.putString(AdManager.LAST_SHOWN_KEY + it.adType.name, it.providers[index].net)
                    ?.apply()
            } catch (t: Throwable) {
                Log.e("CAS", "Catched Save last info shown", t)
            }
        }
        CASHandler.awaitMain(0, AgentCallback(PROCESS_show))
    }

    /**
     * @return true when the manager shows this agent right now
     */
    fun isVisible(): Boolean {
        return manager?.activeIndex?.get() == index
    }

    fun log(message: String) {
        manager?.log(message, index)
    }

    fun warning(message: String) {
        manager?.warning(message, index)
    }

    @WorkerThread
    open fun disposeAd() {
        cached = false
        log("Disposed")
    }

    /**
     * @return Ad type of the manager, or [AdType.None] without manager
     */
    final override fun getAdType(): AdType {
        return manager?.adType ?: AdType.None
    }

    final override fun getError() = message ?: ""

    final override fun getIdentifier() = manager?.providers?.get(index)?.identifier ?: ""

    fun getManagerID(): String? = manager?.manager?.getManagerID()

    final override fun getStatus(): String = currStatus.name

    @AnyThread
    override fun isAdCached(): Boolean = cached

    @AnyThread
    final override fun toggleIgnoreMode() {
        CASHandler.selft(AgentCallback(PROCESS_toggle_mode))
    }

    inner class AgentCallback(
        private val action: Int,
        private val target: Any? = null
    ) : () -> Unit, Callable<Boolean> {

        override fun invoke() = runAction()

        @MainThread
        override fun call(): Boolean {
            var success = true
            when (action) {
                PROCESS_show -> showAd()
                PROCESS_destroy -> {
                    // A null target makes destroy report failure without calling
                    // onDestroyMainThread.
                    if (target != null) onDestroyMainThread(target)
                    else success = false
                }
                PROCESS_isAdReady -> {
                    success = isAdReadyMainThread()
                }
                else -> success = false
            }
            return success
        }

        fun runAction() {
            when (action) {
                PROCESS_finish_load -> finishLoad()
                PROCESS_notify_show -> manager?.onAgentShown(this@MediationAgent)
                PROCESS_clicked -> manager?.onAgentClicked(this@MediationAgent)
                PROCESS_completed -> manager?.onAgentCompleted(this@MediationAgent)
                PROCESS_closed -> handleClosed()
                PROCESS_toggle_mode -> applyIgnoreMode()
                PROCESS_wrong_size -> handleFailure("WrongSize", 10.0f, AgentStatus.WrongSize)
                PROCESS_remove_from_parent -> {
                    (target as? View)?.also { view ->
                        (view.parent as? ViewGroup)?.removeView(view)
                        log("View removed from parent")
                    }
                }
                PROCESS_hide_banner -> {
                    (target as? MediationBannerAgent)?.hideAd()
                }
                PROCESS_start_visible_timer -> {
                    (target as? MediationBannerAgent)?.startVisibleTimer()
                }
            }
        }

    }

    /**
     * Request ad process on start init.
     * Success start operation measured time checks by [checkState] call
     */
    @WorkerThread
    protected abstract fun requestAd()

    @AnyThread
    protected fun checkAdReadyMainThread(): Boolean {
        return try {
            // This waits up to 15 seconds for the main thread check. A timeout reports the ad as not
            // ready.
            CASHandler.awaitMain(15L, AgentCallback(PROCESS_isAdReady))
        } catch (ex: TimeoutException) {
            false
        }
    }

    @AnyThread
    protected fun destroyMainThread(target: Any?) {
        if (target != null) {
            try {
                // A timeout here only logs a warning; destruction is not retried.
                CASHandler.awaitMain(15L, AgentCallback(PROCESS_destroy, target))
            } catch (ex: TimeoutException) {
                warning(ex.localizedMessage ?: "TimeoutException")
            }
        }
    }

    @WorkerThread
    open fun isAdReady(): Boolean = isAdCached()

    @MainThread
    protected open fun isAdReadyMainThread(): Boolean =
        throw NotImplementedError()

    /**
     * Show ad process on call for show.
     * Checks must be in [isAdReady] call from network SDK
     */
    @MainThread
    @Throws(AdShowException::class)
    protected abstract fun showAd()

    @MainThread
    protected open fun onDestroyMainThread(target: Any) {
    }

    @WorkerThread
    open fun setCached() {
        cached = true
    }

    @WorkerThread
    internal fun tryRequestAd(): Boolean {
        return manager?.run {
            // A visible agent must not reload, because that would replace the ad on screen.
            if (isVisible()) {
                message = "Should be hidden before request"
                return@run false
            }
            val providerData = providers[index]
            // When load_mode is above 1, only one agent per network may be loading at a time.
            // agentsByNet records which agent holds the network.
            if (providerData.load_mode > 1) {
                val other = agentsByNet[providerData.net]
                if (other != null && other != this@MediationAgent) {
                    // Other instance activated for Net AdUnit
                    message = "Another is already processed"
                    return false
                }
            }
            beginRequest(index)
            currStatus = AgentStatus.Loading
            // Overprice is checked only in load mode 3 and above.
            isOverpriced = providerData.load_mode >= 3
                    && checkOverprice()
            // The status is set to Loading before requestAd, so requestAd may overwrite it.
            requestAd()
            // The start time is taken after requestAd returns, so the time spent inside requestAd
            // is not counted in retryDelay.
            requestStartTime = System.currentTimeMillis()
            // A load must finish within a fifth of the current retry delay. For example, a
            // retryDelay of 10000 ms gives a 2000 ms window before checkState marks the agent as
            // timed out.
            stateDeadline = requestStartTime + retryDelay / 5L
            // If requestAd already left the agent Idle, the cached flag is kept; any other status
            // means nothing is cached yet.
            if (currStatus != AgentStatus.Idle) {
                cached = false
            }
            if (providerData.load_mode > 1) {
                // Mark Net AdUnit in using
                agentsByNet[providerData.net] = this@MediationAgent
            }
            this.manager.onAgentUpdated(this@MediationAgent)
            true
        } ?: false
    }

    /**
     * Inform a success ad loading.
     * This can be called when AdView is created or ready to show
     */
    open fun onAdLoaded() {
        CASHandler.post(0, AgentCallback(PROCESS_finish_load))
    }

    @WorkerThread
    private fun finishLoad() {
        setCached()
        message = null
        currStatus = AgentStatus.Idle
        stateDeadline = 0L
        manager?.also {
            if (requestStartTime > 0L) {
                val curr_time = System.currentTimeMillis()
                // The measured load time becomes the next retry delay, but it never drops below
                // the manager's loadTimeout.
                retryDelay = max(it.loadTimeout, curr_time - requestStartTime)
            }
            val network = it.providers[index].net
            // In load mode 2 the network slot is released once loading succeeds. In higher modes
            // this agent keeps holding it.
            if (it.providers[index].load_mode == 2 && it.agentsByNet[network] == this) {
                it.agentsByNet.remove(network)
            }
            // The manager reads lastResponseTime before the start time is cleared.
            it.onAgentLoaded(this)
            requestStartTime = 0L
            it.manager.onAgentUpdated(this)
        }
    }

    /**
     * Inform an error on ad loading to set next load state
     * @param message Description for info or error
     * @param delay in second when should retry;
     * Negative to start timer automatically. Positive to retry after the given seconds.
     * Zero to retry immediately
     */
    open fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        CASHandler.post {
            handleFailure(message, delay, AgentStatus.Error)
        }
    }

    @WorkerThread
    private fun handleFailure(message: String?, delay: Float, status: AgentStatus) {
        cached = false
        this.message = message
        requestStartTime = 0L
        when {
            // Values within 0.1 of zero count as zero, so near-zero floats retry immediately.
            delay < -0.1f -> {
                currStatus = status
                // The deadline uses the delay from before this failure's growth is applied.
                stateDeadline = System.currentTimeMillis() + retryDelay
                // Each automatic retry grows the delay by a sixth, capped at 180000 ms. For
                // example, 12000 becomes 14000, and the next failure waits 14000.
                retryDelay = (retryDelay + retryDelay / 6L).coerceAtMost(180000L)
                // 180 sec = 3 min maximum delay between loads into one item
            }
            delay > 0.1f -> {
                currStatus = status
                // The seconds are taken with their fraction, so 2.5 gives 2500 ms.
                stateDeadline = System.currentTimeMillis() + (delay * 1000f).toLong()
            }
            else -> {
                currStatus = AgentStatus.Idle
                stateDeadline = 0L
            }
        }
        removeFromManager()
        manager?.let {
            it.manager.onAgentUpdated(this)
            it.onAgentLoadFailed(this)
        }
    }

    /**
     * Inform a success ad showing.
     * This can be called when AdView is visible by user
     */
    open fun onAdShown() {
        CASHandler.selft(AgentCallback(PROCESS_notify_show))
    }

    /**
     * Inform the ad was clicked.
     */
    fun onAdClicked() {
        CASHandler.selft(AgentCallback(PROCESS_clicked))
    }

    /**
     * Inform a closing ad full screen view or what AdView is removed by user
     */
    open fun onAdClosed() {
        // The close is handled 200 ms later rather than immediately.
        CASHandler.post(200L, AgentCallback(PROCESS_closed))
    }

    @WorkerThread
    private fun handleClosed() {
        cached = false
        // After closing, the cache state is re-read from the network. An exception counts as not
        // ready.
        cached = try {
            isAdReady()
        } catch (t: Throwable) {
            Log.e("CAS", "Catched OnClosed", t)
            false
        }
        removeFromManager()
        manager?.also {
            it.onAgentClosed(this)
            it.manager.onAgentUpdated(this)
        }
    }

    /**
     * Inform the video reward ad was completely watched.
     */
    fun onAdCompleted() {
        CASHandler.selft(AgentCallback(PROCESS_completed))
    }

    /**
     * Inform the ad failed to show
     */
    fun showFailed(error: String, timeImpression: Long) {
        CASHandler.post {
            cached = false
            // The show failure reaches the manager only while this agent is the one being shown.
            if (isVisible()) {
                manager?.onShowFailed(error, timeImpression) ?: warning("Show failed skipped because Manager is Null")
            }
        }
    }

    /**
     * Inform of change estimated CPM ad
     */
    fun onEcpmChanged(ecpm: Double) {
        CASHandler.selft {
            this.ecpm = ecpm
            manager?.onPriceChanged(index, ecpm)
        }
    }

    @WorkerThread
    internal fun checkState(curr_time: Long, isManualLoad: Boolean): Boolean {
        if (currStatus == AgentStatus.Pending || currStatus == AgentStatus.InitFailed)
            return false

        val deadline = stateDeadline
        // A deadline of zero or less means no operation is pending. Long.MAX_VALUE never expires,
        // which keeps Ignored and Skipped agents parked.
        if (deadline <= 0L || deadline >= curr_time) {
            return false
        }

        when (currStatus) {
            AgentStatus.Loading -> {
                currStatus = AgentStatus.Timeout
                message = "Request timeout"
                // A bid that was not loaded in time is lost
                if (isRtbMode) onExpiring()
                // Deadline to reset timeout with extra delay
                stateDeadline = curr_time + retryDelay * timeoutMultiplier
            }
            else -> {
                // Timeout state end
                if (currStatus == AgentStatus.Timeout) {
                    // Only the Timeout state releases the network slot here, and only when this
                    // agent owns it.
                    removeIfOwner()
                }
                // In manual load mode, an expired wait ends in ErrorDone rather than Idle.
                currStatus = if (isManualLoad) AgentStatus.ErrorDone else AgentStatus.Idle
                message = null
                stateDeadline = 0L
            }
        }
        manager?.manager?.onAgentUpdated(this)
        return true
    }

    @WorkerThread
    private fun applyIgnoreMode() {
        // Agents that cannot load are never toggled.
        if (currStatus == AgentStatus.NotSupportedType || currStatus == AgentStatus.InitFailed) return
        manager?.also {
            val network = it.providers[index].net
            val wrapper = AdsSdk.getAdapter(network)
            if (wrapper == null) {
                log("Network wrapper not found for $network")
                return
            }
            // In case if Network SDK or Plugin can't be started
            if (wrapper.state == AgentStatus.InitFailed.ordinal || wrapper.state == AgentStatus.Error.ordinal || wrapper.state == AgentStatus.Timeout.ordinal) {
                log("Network right now " + AgentStatus.values()[wrapper.state].name)
                return
            }
            when (currStatus) {
                // Pending and Ignored toggle into each other, and any other state toggles into
                // Skipped. Skipped returns to Idle.
                AgentStatus.Pending -> {
                    currStatus = AgentStatus.Ignored
                    stateDeadline = Long.MAX_VALUE
                }
                AgentStatus.Skipped -> {
                    currStatus = AgentStatus.Idle
                    message = ""
                    stateDeadline = 0L
                }
                AgentStatus.Ignored -> {
                    currStatus = AgentStatus.Pending
                    message = ""
                    stateDeadline = 0L
                }
                else -> {
                    currStatus = AgentStatus.Skipped
                    message = "Ignored"
                    stateDeadline = Long.MAX_VALUE
                }
            }
            // Inform Manager to Refresh UI info
            it.manager.onAgentUpdated(this)
            it.refreshAgents()
        }
    }

    @get:WorkerThread
    internal val isWaitingOperation: Boolean get() {
        return when (currStatus) {
            // These states never expire, so they are never treated as waiting even when a deadline
            // is set.
            AgentStatus.InitFailed, AgentStatus.NotSupportedType, AgentStatus.Skipped -> false
            else -> stateDeadline > 0L
        }
    }

    @WorkerThread
    internal fun setErrorState(delay: Long = 0) {
        currStatus = AgentStatus.Error
        // A delay of zero or less falls back to the current retryDelay.
        stateDeadline = System.currentTimeMillis() + if (delay <= 0) retryDelay else delay
        manager?.manager?.onAgentUpdated(this)
        requestStartTime = 0L
        removeIfOwner()
    }

    @WorkerThread
    private fun removeIfOwner() {
        manager?.also {
            // With an empty map there is nothing to release.
            if (it.agentsByNet.isEmpty()) return
            val network = it.providers[index].net
            if (it.providers[index].load_mode > 1
                && it.agentsByNet[network] == this) {
                it.agentsByNet.remove(network)
            }
        }
    }

    @WorkerThread
    private fun removeFromManager() {
        manager?.also {
            if (it.agentsByNet.isEmpty()) return
            val network = it.providers[index].net
            // Only the agent that holds the network entry releases it.
            if (it.providers[index].load_mode > 1
                && it.agentsByNet[network] == this) {
                it.agentsByNet.remove(network)
            }
        }
    }

    @WorkerThread
    internal fun initManager(manager: AgentsManager, ecpm: Double) {
        this.manager = manager
        // The retry delay starts from the manager's loadTimeout and adapts after each load.
        retryDelay = manager.loadTimeout
        this.ecpm = ecpm
    }


    /**
     * The contexts to create the network's ads with
     */
    val contextService: com.cleversolutions.ads.mediation.ContextService
        get() = ContextService.instance

    /**
     * The current activity when there is one, else the application context
     */
    val context: Context
        get() = contextService.activityOrNull ?: contextService.context

    /**
     * True when the price comes from a bid of the network rather than from the settings
     */
    var isRtbMode = false
        protected set

    @Throws(ActivityNotFoundException::class)
    fun findActivity(): Activity = contextService.activity

    /**
     * @return the value of the application's manifest meta-data [key], or null
     */
    fun getMetaData(key: String): String? = MediationAdapter.readMetaData(contextService.context, key)

    override fun getVersionInfo(): String = ""

    override fun getNetwork(): String = manager?.providers?.getOrNull(index)?.net ?: ""

    override fun getCpm(): Double = ecpm

    override fun getPriceAccuracy(): Int = if (isRtbMode) 1 else 0

    /**
     * Runs [onRequestMainThread] on the main thread; an exception there fails the load.
     */
    protected fun requestMainThread() {
        CASHandler.main {
            try {
                onRequestMainThread()
            } catch (e: Throwable) {
                Log.e("CAS", "Catched request ad", e)
                onAdFailedToLoad(e.localizedMessage ?: e.toString())
            }
        }
    }

    @MainThread
    protected open fun onRequestMainThread() {
    }

    /**
     * Inform of the price of a bid: the agent moves to its place in the waterfall, and the load of
     * the bid follows at once.
     */
    fun onAdFetched(price: Double) {
        CASHandler.post {
            ecpm = price
            manager?.onPriceChanged(index, price)
            if (currStatus == AgentStatus.Loading) {
                try {
                    requestAd()
                } catch (e: Throwable) {
                    handleFailure(e.localizedMessage ?: e.toString(), -1f, AgentStatus.Error)
                }
            }
        }
    }

    /**
     * Inform that the bid or the loaded ad is no longer valid; a bid that times out expires.
     */
    open fun onExpiring() {
        CASHandler.post {
            cached = false
            manager?.let {
                it.manager.onAgentUpdated(this)
                if (currStatus == AgentStatus.Idle) it.run()
            }
        }
    }

    @WorkerThread
    internal fun safeDisposeAd() {
        try {
            disposeAd()
        } catch (e: Throwable) {
            Log.e("CAS", "Catched dispose ad", e)
        }
    }
}
