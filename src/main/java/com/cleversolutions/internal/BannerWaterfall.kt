package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.PROCESS_hide_banner
import com.cleversolutions.basement.CASHandler

/**
 * The waterfall of banner ads: shows the first loaded agent in the attached [CASBannerView] and
 * replaces it when its refresh time ends.
 */
internal class BannerWaterfall(parent: AdManager) : AgentWaterfall(AdType.Banner, parent) {
    override var callback: AdCallback?
        get() = manager.bannerCallback
        set(value) {
            manager.bannerCallback = value
        }

    /**
     * The banner view that shows the ads
     */
    val container: CASBannerView? get() = manager.bannerView.get()

    val size: AdSize get() = manager.getBannerSize()

    override fun onAgentLoaded(handler: MediationAgent) {
        super.onAgentLoaded(handler)
        if (activeIndex.get() < 0) show(null)
    }

    /**
     * Shows the first loaded agent while the banner view is displayed.
     */
    override fun show(callback: AdCallback?) {
        if (callback != null) this.callback = callback
        if (activeIndex.get() > -1 || container?.isDisplayed != true) return
        for (index in agents.indices) {
            val agent = agents[index] as? MediationBannerAgent ?: continue
            if (agent.currStatus != AgentStatus.Idle || !agent.isAdCached()) continue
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
    }

    /**
     * Removes the shown agent's view; its ad stays loaded for the next show.
     */
    fun hide() {
        val index = activeIndex.getAndSet(-1)
        val agent = agents.getOrNull(index) ?: return
        log("Hidden", index)
        CASHandler.main(agent.AgentCallback(PROCESS_hide_banner, agent))
        // The view is taken now: a dispose that follows at once may drop the agent's reference
        (agent as? MediationBannerAgent)?.detachView()
    }

    /**
     * Replaces the shown agent with the next loaded ad.
     */
    fun refresh(agent: MediationAgent) {
        if (agent.index != activeIndex.get()) return
        log("Refresh", agent.index)
        hide()
        agent.safeDisposeAd()
        continueLoading()
    }

    /**
     * Loads the next ad; a shown one is replaced when it arrives.
     */
    fun loadNextAd() {
        if (settings.loadingMode == LoadingManagerMode.Manual.ordinal) {
            val active = agents.getOrNull(activeIndex.get())
            hide()
            active?.safeDisposeAd()
            loadManually()
        } else {
            val active = agents.getOrNull(activeIndex.get())
            if (active != null) refresh(active) else run()
        }
    }

    /**
     * Drops the ads loaded for another size, and loads for the new one.
     */
    fun onSizeChanged() {
        for (agent in agents) {
            val banner = agent as? MediationBannerAgent ?: continue
            if (banner.isAdCached() && banner.loadedSize != size) {
                if (banner.index == activeIndex.get()) hide()
                banner.safeDisposeAd()
            }
        }
        continueLoading()
    }

    override fun onAgentShown(handler: MediationAgent) {
        super.onAgentShown(handler)
        val callback = callback
        CASHandler.main { callback?.onShown(handler) }
    }

    override fun onAgentCompleted(handler: MediationAgent) {}

    override fun onAgentClosed(handler: MediationAgent) {
        if (handler.index != activeIndex.get()) return
        hide()
        val callback = callback
        CASHandler.main { callback?.onClosed() }
        continueLoading()
    }

    override fun onShowFailed(error: String, timeImpression: Long) {
        log("Show failed: $error", activeIndex.get())
        activeIndex.set(-1)
        val callback = callback
        CASHandler.main { callback?.onShowFailed(error) }
        continueLoading()
    }

    override fun handleEvent(name: String, value: Long) {
        val active = agents.getOrNull(activeIndex.get()) as? MediationBannerAgent
        when (name) {
            AdManager.EVENT_PAUSE -> active?.setRefreshTimerPause(true)
            AdManager.EVENT_RESUME -> {
                active?.setRefreshTimerPause(false)
                continueLoading()
            }
        }
    }
}
