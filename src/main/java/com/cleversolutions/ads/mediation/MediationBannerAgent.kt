package com.cleversolutions.ads.mediation

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.BannerWaterfall
import com.cleversolutions.targetad.AdShowException

/**
 * An agent of a banner ad, whose view the waterfall shows in its banner view.
 * With [isRefreshable] the library replaces the shown ad every
 * [com.cleversolutions.ads.AdsSettings.bannerRefreshInterval] seconds; without, the network
 * refreshes its own view.
 */
abstract class MediationBannerAgent @JvmOverloads constructor(
    var isRefreshable: Boolean = true
) : MediationAgent() {

    /**
     * The size that the waterfall asks for
     */
    val size: AdSize
        get() = (manager as? BannerWaterfall)?.size ?: AdSize.getDefault()

    /**
     * The size of the loaded ad
     */
    var loadedSize: AdSize = AdSize.getDefault()

    @Volatile
    private var refreshJob: CASJob? = null

    @Volatile
    private var refreshPaused = false

    @Volatile
    private var refreshPending = false

    abstract fun getView(): View?

    override fun requestAd() {
        cancelVisibleTimer()
    }

    /**
     * Puts the view in the banner view, visible, then reports it shown.
     */
    @MainThread
    override fun showAd() {
        val view = getView() ?: throw AdShowException("Ad view is null")
        val container = (manager as? BannerWaterfall)?.container
            ?: throw AdShowException("Banner view is not attached")
        (view.parent as? ViewGroup)?.removeView(view)
        view.visibility = View.VISIBLE
        container.addAgentView(view)
        onAdShown()
        startVisibleTimer()
    }

    /**
     * Removes the view from the banner view.
     */
    @MainThread
    open fun hideAd() {
        cancelVisibleTimer()
        getView()?.let { view -> (view.parent as? ViewGroup)?.removeView(view) }
    }

    fun setRefreshTimerPause(paused: Boolean) {
        refreshPaused = paused
        if (!paused && refreshPending) {
            refreshPending = false
            CASHandler.post { (manager as? BannerWaterfall)?.refresh(this) }
        }
    }

    fun onAdWrongSize() {
        CASHandler.selft(AgentCallback(PROCESS_wrong_size))
    }

    /**
     * Takes the view out of the banner view, for example while the network rebuilds it.
     */
    fun detachView() {
        CASHandler.main(AgentCallback(PROCESS_remove_from_parent, getView()))
    }

    /**
     * Puts the view back in the banner view while this agent is the shown one.
     */
    fun attachView() {
        CASHandler.main {
            val view = getView() ?: return@main
            if (!isVisible() || view.parent != null) return@main
            (manager as? BannerWaterfall)?.container?.addAgentView(view)
        }
    }

    /**
     * @return the index of the size (width, height in dp) closest to [size]
     */
    fun findClosestSize(vararg sizes: Point): Int {
        val target = size
        var best = 0
        var bestDistance = Int.MAX_VALUE
        for (i in sizes.indices) {
            val distance = Math.abs(sizes[i].x - target.width) + Math.abs(sizes[i].y - target.height)
            if (distance < bestDistance) {
                bestDistance = distance
                best = i
            }
        }
        return best
    }

    /**
     * Starts the refresh time of the shown ad.
     */
    internal fun startVisibleTimer() {
        cancelVisibleTimer()
        val interval = adSettings.bannerRefreshInterval
        if (!isRefreshable || interval <= 0) return
        refreshJob = CASHandler.post(interval * 1000L) {
            if (refreshPaused) refreshPending = true
            else (manager as? BannerWaterfall)?.refresh(this)
        }
    }

    private fun cancelVisibleTimer() {
        refreshJob?.cancel()
        refreshJob = null
        refreshPending = false
    }
}
