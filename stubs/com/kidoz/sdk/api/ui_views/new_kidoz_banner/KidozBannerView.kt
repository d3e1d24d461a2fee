// Stand-in for the Kidoz SDK: a banner is a plain coloured view with the network's name, hidden
// until shown.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener

enum class BANNER_POSITION {
    BOTTOM_CENTER
}

class KidozBannerView(context: Context) : TextView(context) {
    private var listener: KidozBannerListener? = null
    private var position: BANNER_POSITION? = null
    var isDestroyed = false
        private set

    init {
        text = "Kidoz"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(123, 31, 162))
    }

    /**
     * The position is kept but never read in this stub. The Kidoz SDK uses it to place the banner
     * on screen.
     */
    fun setBannerPosition(position: BANNER_POSITION) {
        this.position = position
    }

    fun setKidozBannerListener(listener: KidozBannerListener?) {
        this.listener = listener
    }

    fun setLayoutWithoutShowing() {
        visibility = View.GONE
    }

    fun load() {
        KidozSDK.handler.post {
            if (isDestroyed) return@post
            val error = KidozSDK.loadError(context)
            if (error == null) listener?.onBannerReady() else listener?.onBannerError(error)
        }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    fun destroy() {
        isDestroyed = true
        listener = null
    }
}
