// Stand-in for the FairBid SDK: the request of a banner; the stand-in never refreshes a banner by
// itself, whatever its refresh interval.
package com.fyber.fairbid.mediation.request

import com.fyber.fairbid.internal.Constants

class MediationRequest(val adType: Constants.AdType, val placementId: Int) {
    /**
     * Seconds between the SDK's own refreshes of the banner; 0 is none
     */
    var bannerRefreshInterval = 0

    var isAdDisplayed = false
}
