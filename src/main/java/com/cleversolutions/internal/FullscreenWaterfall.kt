/*
 * Scans the agents in waterfall order and shows the first one that is idle, cached and reports
 * ready. The shown index stays in activeIndex and the caller's callback stays in callback until
 * endShow clears both. A close or a show failure ends the show, marks the manager's fullscreen ad
 * as not visible and resumes loading. Every callback it invokes is posted through CASHandler.main.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler

/**
 * The waterfall of interstitial or rewarded ads: shows the first loaded agent in order.
 */
internal class FullscreenWaterfall(type: AdType, parent: AdManager) : AgentWaterfall(type, parent) {
    @Volatile
    override var callback: AdCallback? = null

    override fun show(callback: AdCallback?) {
        for (index in agents.indices) {
            val agent = agents[index] ?: continue
            if (agent.currStatus != AgentStatus.Idle || !agent.isAdCached()) continue
            // isAdReady runs network code and can throw. Such an agent is logged and passed over,
            // like one that is not ready.
            val ready = try {
                agent.isAdReady()
            } catch (e: Throwable) {
                exception(e, index)
                false
            }
            if (!ready) continue
            // The callback is stored only once an agent is picked, so a No Fill result leaves the
            // stored callback as it was.
            this.callback = callback
            activeIndex.set(index)
            log("Show", index)
            try {
                agent.tryShowAd()
            } catch (e: Throwable) {
                exception(e, index)
                onShowFailed(e.localizedMessage ?: e.toString(), 0L)
            }
            return
        }
        logShowSkipped()
        CASHandler.main { callback?.onShowFailed("No Fill") }
    }

    override fun onAgentShown(handler: MediationAgent) {
        super.onAgentShown(handler)
        manager.onFullscreenShown(adType)
        val callback = callback
        CASHandler.main { callback?.onShown(handler) }
    }

    override fun onAgentCompleted(handler: MediationAgent) {
        // Completion from any agent other than the one being shown is ignored, as are the close
        // events below.
        if (handler.index != activeIndex.get()) return
        log("Completed", handler.index)
        val callback = callback
        CASHandler.main { callback?.onComplete() }
    }

    override fun onAgentClosed(handler: MediationAgent) {
        if (handler.index != activeIndex.get()) return
        log("Closed", handler.index)
        // endShow returns null when no callback was stored, and then nothing is posted.
        endShow()?.let { CASHandler.main { it.onClosed() } }
    }

    override fun onShowFailed(error: String, timeImpression: Long) {
        log("Show failed: $error", activeIndex.get())
        endShow()?.let { CASHandler.main { it.onShowFailed(error) } }
    }

    /**
     * @return the callback of the ended show
     */
    private fun endShow(): AdCallback? {
        // Captured before clearing, so the close or the failure still reaches the caller after
        // callback is reset.
        val callback = callback
        this.callback = null
        activeIndex.set(-1)
        manager.isFullscreenAdVisible = false
        continueLoading()
        return callback
    }

    override fun handleEvent(name: String, value: Long) {
        if (name == AdManager.EVENT_RESUME) continueLoading()
    }
}
