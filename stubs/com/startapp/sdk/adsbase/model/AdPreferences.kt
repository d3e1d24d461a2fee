// Stand-in for the Start.io SDK: the options of one ad request.
package com.startapp.sdk.adsbase.model

class AdPreferences {
    /**
     * The price floor of the request, or null without one
     */
    var minCpm: Double? = null
        private set

    fun setMinCpm(cpm: Double) {
        minCpm = cpm
    }

    /**
     * The stand-in's ads are the same for every tag, so this changes nothing.
     */
    fun setAdTag(tag: String) = Unit

    /**
     * The stand-in's ads play no sound, so this changes nothing.
     */
    fun muteVideo() = Unit
}
