package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler

/**
 * What the banner and the fullscreen waterfalls share: a scan that ends at a loaded agent,
 * requests an idle one and takes a step for a loading one, and the [callback] of the shown ad.
 */
internal abstract class AgentWaterfall(type: AdType, parent: AdManager) : MediationWaterfall(type, parent) {
    abstract var callback: AdCallback?

    override fun onWaterfallUpdated(iterator: LevelIterator) {
        val index = iterator.currentIndex
        val agent = agents[index] ?: return
        if (agent.currStatus == AgentStatus.Idle) {
            if (agent.isAdCached()) return iterator.applyLoaded()
            loadAd(index)
        }
        if (agent.currStatus == AgentStatus.Loading) iterator.advanceStep() else iterator.skipped++
    }

    override fun loadAd(handlerIndex: Int) {
        agents[handlerIndex]?.tryRequestAd()
    }

    override fun onAgentClicked(handler: MediationAgent) {
        if (handler.index != activeIndex.get()) return
        super.onAgentClicked(handler)
        val callback = callback
        CASHandler.main { callback?.onClicked() }
    }
}
