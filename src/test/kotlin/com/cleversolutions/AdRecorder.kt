/*
 * Records each ad and load event as a short string, in arrival order, so a test can compare the
 * whole sequence with one assertEquals. The list is synchronized so it can be written from more
 * than one thread.
 */
package com.cleversolutions

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import java.util.Collections

/**
 * Records the ad and load events it receives, in order.
 */
class AdRecorder : AdCallback, AdLoadCallback {
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    var shown: AdStatusHandler? = null

    /**
     * shown keeps the last handler, so a test can read values of the impression such as its price.
     */
    override fun onShown(ad: AdStatusHandler) { shown = ad; events += "shown ${ad.getIdentifier()}" }
    override fun onShowFailed(message: String) { events += "failed $message" }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
    override fun onAdLoaded(type: AdType) { events += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String?) { events += "load failed $type $error" }
}
