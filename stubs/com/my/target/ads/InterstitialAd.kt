// Stand-in for the myTarget SDK: a full-screen ad that loads for a slot id and reports displayed,
// then dismissed.
package com.my.target.ads

import android.content.Context
import com.my.target.common.CustomParams
import com.my.target.common.MyTargetManager
import com.my.target.common.noAdReason

class InterstitialAd(private val slotId: Int, val context: Context) {
    interface InterstitialAdListener {
        fun onLoad(view: InterstitialAd)

        fun onNoAd(reason: String, view: InterstitialAd)

        fun onDisplay(view: InterstitialAd)

        fun onClick(view: InterstitialAd)

        fun onDismiss(view: InterstitialAd)

        fun onVideoCompleted(view: InterstitialAd)
    }

    private var listener: InterstitialAdListener? = null
    val customParams = CustomParams()

    /**
     * The loaded ad, null until a load succeeds and again once it is shown
     */
    var adSource: Any? = null
        private set

    fun setListener(listener: InterstitialAdListener?) {
        this.listener = listener
    }

    fun setMediationEnabled(enabled: Boolean) {}

    fun load() {
        MyTargetManager.handler.post {
            val reason = noAdReason(slotId)
            if (reason != null) listener?.onNoAd(reason, this)
            else {
                adSource = slotId
                listener?.onLoad(this)
            }
        }
    }

    fun show(context: Context) {
        checkNotNull(adSource) { "Interstitial is not loaded" }
        adSource = null
        MyTargetManager.handler.post {
            listener?.onDisplay(this)
            MyTargetManager.handler.post { listener?.onDismiss(this) }
        }
    }

    fun destroy() {
        adSource = null
        listener = null
    }
}
