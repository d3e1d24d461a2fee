// Stand-in for the myTarget SDK: a rewarded ad that loads for a slot id and reports displayed, the
// reward, then dismissed.
package com.my.target.ads

import android.content.Context
import com.my.target.common.CustomParams
import com.my.target.common.MyTargetManager
import com.my.target.common.noAdReason

class Reward

class RewardedAd(private val slotId: Int, val context: Context) {
    interface RewardedAdListener {
        fun onLoad(ad: RewardedAd)

        fun onNoAd(reason: String, ad: RewardedAd)

        fun onDisplay(ad: RewardedAd)

        fun onClick(ad: RewardedAd)

        fun onDismiss(ad: RewardedAd)

        fun onReward(reward: Reward, ad: RewardedAd)
    }

    private var listener: RewardedAdListener? = null
    val customParams = CustomParams()

    /**
     * The loaded ad, null until a load succeeds and again once it is shown
     */
    var adSource: Any? = null
        private set

    fun setListener(listener: RewardedAdListener?) {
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
        checkNotNull(adSource) { "Rewarded ad is not loaded" }
        adSource = null
        MyTargetManager.handler.post {
            listener?.onDisplay(this)
            MyTargetManager.handler.post {
                listener?.onReward(Reward(), this)
                MyTargetManager.handler.post { listener?.onDismiss(this) }
            }
        }
    }

    fun destroy() {
        adSource = null
        listener = null
    }
}
