// Stand-in for the FairBid SDK: its version and the ad type of a mediation request.
package com.fyber.fairbid.internal

object Constants {
    const val SDK_VERSION = "3.17.0"

    enum class AdType {
        BANNER
    }
}
