// Stand-in for the myTarget SDK: a banner is a plain coloured view with the network's name.
package com.my.target.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.my.target.common.CustomParams
import com.my.target.common.MyTargetManager
import com.my.target.common.noAdReason

/**
 * Loading depends on the slot id alone: the ad size and custom params set here are kept but never
 * sent, and onShow is never called.
 */
class MyTargetView(context: Context) : TextView(context) {
    interface MyTargetViewListener {
        fun onLoad(view: MyTargetView)

        fun onNoAd(reason: String, view: MyTargetView)

        fun onShow(view: MyTargetView)

        fun onClick(view: MyTargetView)
    }

    /**
     * A banner format in dp
     */
    class AdSize(val width: Int, val height: Int) {
        companion object {
            @JvmField
            val ADSIZE_320x50 = AdSize(320, 50)

            @JvmField
            val ADSIZE_728x90 = AdSize(728, 90)

            @JvmField
            val ADSIZE_300x250 = AdSize(300, 250)

            /**
             * The given width with the height of the standard banner that fits it.
             */
            @JvmStatic
            fun getAdSizeForCurrentOrientation(width: Int, context: Context) =
                AdSize(width, if (width >= ADSIZE_728x90.width) ADSIZE_728x90.height else ADSIZE_320x50.height)
        }
    }

    private var listener: MyTargetViewListener? = null
    val customParams = CustomParams()
    var slotId = 0
        private set
    var adSize: AdSize? = null
        private set
    var isDestroyed = false
        private set

    init {
        text = "myTarget"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0, 150, 136))
    }

    fun setSlotId(slotId: Int) {
        this.slotId = slotId
    }

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    /**
     * The flag is ignored here, unlike myTarget, which uses it to turn the banner's periodic
     * reloading on or off.
     */
    fun setRefreshAd(refresh: Boolean) {}

    fun setMediationEnabled(enabled: Boolean) {}

    fun setListener(listener: MyTargetViewListener?) {
        this.listener = listener
    }

    fun load() {
        MyTargetManager.handler.post {
            if (isDestroyed) return@post
            val reason = noAdReason(slotId)
            if (reason != null) listener?.onNoAd(reason, this) else listener?.onLoad(this)
        }
    }

    fun destroy() {
        isDestroyed = true
        listener = null
    }
}
