/*
 * Holds the agents' banner views for a manager and tells the banner waterfall when it may show ads
 * or must hide them. Attaching, detaching and setVisibility all go through updateDisplayed, which
 * tracks isDisplayed. On a change, it either makes this view the manager's bannerView and posts a
 * show, or posts a hide if this view is still the current one. loadNextAd also claims bannerView
 * before posting a load. Each child's gravity follows position and is reapplied to every child
 * when position changes.
 */
package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdManager
import com.cleversolutions.internal.BannerWaterfall
import java.lang.ref.WeakReference

/**
 * The view that shows the banner ads of a manager, placed in it by [position]. A view inflated
 * from a layout uses the manager that [CAS.initialize] created last.
 */
class CASBannerView : FrameLayout {
    private val manager: MediationManager?

    constructor(context: Context, manager: MediationManager?, position: AdPosition) : super(context) {
        this.manager = manager
        this.position = position
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // A view built from a layout keeps position Undefined, so its ads are centered.
        manager = CAS.manager
    }

    /**
     * Null when the manager is another implementation; setListener, attach and the display changes
     * then do nothing.
     */
    private val adManager: AdManager? get() = manager as? AdManager

    private val waterfall: BannerWaterfall?
        get() = adManager?.waterfall(AdType.Banner) as? BannerWaterfall

    /**
     * True while the view is attached and visible, so ads may show in it
     */
    @Volatile
    internal var isDisplayed = false
        private set

    var position: AdPosition = AdPosition.Undefined
        set(value) {
            field = value
            // Moves the ad views already shown to the new position.
            for (i in 0 until childCount) applyPosition(getChildAt(i))
        }

    /**
     * The banner size of the manager
     */
    val size: AdSize
        get() = manager?.getBannerSize() ?: AdSize.getDefault()

    fun setSize(size: AdSize) {
        manager?.setBannerSize(size)
    }

    fun setListener(listener: AdCallback?) {
        adManager?.bannerCallback = listener
    }

    /**
     * Loads the next ad, which replaces the shown one.
     */
    fun loadNextAd() {
        attach()
        CASHandler.post { waterfall?.loadNextAd() }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        updateDisplayed()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateDisplayed()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateDisplayed()
    }

    private fun attach() {
        // Takes over bannerView only when none is held or this view is displayed, so a hidden view
        // does not take it from a displayed one.
        adManager?.let { if (it.bannerView.get() == null || isDisplayed) it.bannerView = WeakReference(this) }
    }

    private fun updateDisplayed() {
        @Suppress("SENSELESS_COMPARISON")
        if (position == null) return // during the super constructor
        val displayed = isAttachedToWindow && visibility == View.VISIBLE
        // Only a change goes on, so repeated visibility or attach calls post nothing.
        if (displayed == isDisplayed) return
        isDisplayed = displayed
        val owner = adManager ?: return
        if (displayed) {
            owner.bannerView = WeakReference(this)
            CASHandler.post { waterfall?.show(null) }
        } else if (owner.bannerView.get() == this) {
            CASHandler.post { waterfall?.hide() }
        }
    }

    internal fun addAgentView(view: View) {
        addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        applyPosition(view)
    }

    private fun applyPosition(view: View) {
        // Only FrameLayout params carry gravity; any other child is left as it is.
        val params = view.layoutParams as? LayoutParams ?: return
        // For example, BottomCenter gives BOTTOM or CENTER_HORIZONTAL, and Undefined centers the
        // view both ways.
        params.gravity = when (position) {
            AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            AdPosition.TopLeft -> Gravity.TOP or Gravity.START
            AdPosition.TopRight -> Gravity.TOP or Gravity.END
            AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
            AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
            AdPosition.Undefined -> Gravity.CENTER
        }
        view.layoutParams = params
    }
}
