// Stand-in for the IronSource SDK: a banner is a plain coloured view with the network's name.
package com.ironsource.mediationsdk

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import com.ironsource.mediationsdk.sdk.BannerListener

class ISBannerSize private constructor(val description: String) {
    companion object {
        @JvmField
        val BANNER = ISBannerSize("BANNER")

        @JvmField
        val LARGE = ISBannerSize("LARGE")

        @JvmField
        val RECTANGLE = ISBannerSize("RECTANGLE")
    }
}

/**
 * The SDK's layout is a FrameLayout that holds the loaded banner. This stub is itself a labelled
 * TextView.
 */
class IronSourceBannerLayout(activity: Activity, val size: ISBannerSize) : TextView(activity) {
    internal var listener: BannerListener? = null
        private set
    var isDestroyed = false
        private set

    init {
        text = "IronSource"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0, 92, 170))
    }

    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    internal fun destroy() {
        isDestroyed = true
        listener = null
    }
}
