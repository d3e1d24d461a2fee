/*
 * Loads one myTarget banner view for the size the mediation layer asks for. requestAd records the
 * size and hands off to the main thread. There, onRequestMainThread destroys any previous view,
 * maps the size to a slot and ad size, then builds and loads a new view. SDK listener callbacks
 * forward load, failure and click events, and the single view field is replaced per request and
 * cleared on dispose or no-ad.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.my.target.ads.MyTargetView
import kotlin.math.roundToInt

class MyTargetBannerAgent(
    private val slotId: Int,
    private val leadId: Int,
    private val mrecId: Int,
    private val adaptId: Int
) : MediationBannerAgent(), MyTargetView.MyTargetViewListener {

    private var view: MyTargetView? = null
    override fun getView(): MyTargetView? = view

    override fun getVersionInfo(): String =
        "5.13.1"

    override fun requestAd() {
        // An already loaded banner is reported again instead of starting a new request.
        if (isAdReady()) {
            onAdLoaded()
            return
        }
        // The size is captured here so the main-thread step uses the size that was current at
        // request time.
        loadedSize = size
        requestMainThread()
        super.requestAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onRequestMainThread() {
        val context = contextService.context
        try {
            // Destroy errors are only logged so that a fresh view can still be built.
            view?.destroy()
        } catch (e: Throwable) {
            warning("Destroy view: $e")
        }

        val width = loadedSize.width
        val height = loadedSize.height
        val slot: Int
        val adSize: MyTargetView.AdSize
        // Exact standard sizes map directly. Leaderboard and MREC use their own ID when it is
        // positive, otherwise slotId.
        if (width == 320 && height == 50) {
            slot = slotId
            adSize = MyTargetView.AdSize.ADSIZE_320x50
        } else if (width == 728 && height == 90) {
            slot = leadId.takeIf { it > 0 } ?: slotId
            adSize = MyTargetView.AdSize.ADSIZE_728x90
        } else if (width == 300 && height == 250) {
            slot = mrecId.takeIf { it > 0 } ?: slotId
            adSize = MyTargetView.AdSize.ADSIZE_300x250
        } else if (height < width * 0.75f) {
            slot = adaptId.takeIf { it > 0 } ?: slotId
            // Worked example: width 360 with density 2.0 and densityDpi 320 gives 720 px, and 720
            // / (320 / 160) gives 360 dp.
            val pxWidth = width * context.resources.displayMetrics.density
            val dpWidth = pxWidth / (context.resources.displayMetrics.densityDpi / 160f)
            adSize =
                MyTargetView.AdSize.getAdSizeForCurrentOrientation(dpWidth.roundToInt(), context)
        } else {
            onAdWrongSize()
            return
        }

        // A slot below 1, such as an ID missing from settings, cannot load and is reported as a
        // wrong size.
        if (slot < 1) {
            onAdWrongSize()
            return
        }

        val newView = MyTargetView(context)
        newView.setSlotId(slot)
        newView.setAdSize(adSize)
        // Automatic refresh is off, so every new ad comes from a requestAd call.
        newView.setRefreshAd(false)
        newView.setMediationEnabled(false) // Without mediation
        newView.setListener(this)

        val customParams = newView.customParams
        val targeting = CAS.getTargetingOptions()
        customParams.age = targeting.age // Age user set for targeting
        customParams.gender = when (targeting.gender) {
            1 -> 1    // Male
            2 -> 2    // Female
            else -> -1          // Unspecified
        }

        // The view is stored before load so that onNoAd and disposeAd can find and destroy it.
        view = newView
        newView.load()
    }

    override fun onLoad(view: MyTargetView) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, view: MyTargetView) {
        // A failed view is destroyed and cleared so getView returns null afterwards.
        destroyMainThread(this.view)
        this.view = null
        onAdFailedToLoad(reason)
    }

    override fun onShow(view: MyTargetView) {

    }

    override fun onClick(view: MyTargetView) {
        onAdClicked()
    }

    /**
     * Runs on the main thread through destroyMainThread; only MyTargetView targets are destroyed
     * here.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is MyTargetView) {
            target.destroy()
        }
    }
}
