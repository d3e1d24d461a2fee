// Stand-in for the Mintegral SDK: a banner is a plain coloured view with the network's name that
// loads from a bid token.
package com.mbridge.msdk.out

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/**
 * A banner size of [type] (5 is a custom size) with its width and height in dp.
 */
class BannerSize(val type: Int, val width: Int, val height: Int)

interface BannerAdListener {
    fun onLoadSuccessed(ids: MBridgeIds?)

    fun onLoadFailed(ids: MBridgeIds?, message: String?)

    fun onLogImpression(ids: MBridgeIds?)

    fun onClick(ids: MBridgeIds?)

    fun onLeaveApp(ids: MBridgeIds?)

    fun showFullScreen(ids: MBridgeIds?)

    fun closeFullScreen(ids: MBridgeIds?)

    fun onCloseBanner(ids: MBridgeIds?)
}

class MBBannerView(context: Context) : TextView(context) {
    private var ids = MBridgeIds("", "")
    private var listener: BannerAdListener? = null
    var bannerSize: BannerSize? = null
        private set
    var isReleased = false
        private set

    init {
        text = "Mintegral"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0, 121, 107))
    }

    fun init(size: BannerSize, placementId: String, unitId: String) {
        bannerSize = size
        ids = MBridgeIds(placementId, unitId)
    }

    fun setBannerAdListener(listener: BannerAdListener?) {
        this.listener = listener
    }

    fun loadFromBid(token: String) {
        mainHandler.post {
            if (isReleased) return@post
            val error = noFill(ids.unitId, token)
            if (error != null) listener?.onLoadFailed(ids, error) else listener?.onLoadSuccessed(ids)
        }
    }

    fun release() {
        isReleased = true
        listener = null
    }
}
