// Stand-in for the FairBid SDK: the static entry point of banners, whose listener each new banner
// view takes.
package com.fyber.fairbid.ads

import com.fyber.fairbid.ads.banner.BannerListener

object Banner {
    internal var listener: BannerListener? = null

    @JvmStatic
    fun setBannerListener(listener: BannerListener?) {
        this.listener = listener
    }
}
