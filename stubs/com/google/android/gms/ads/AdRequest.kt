// Stand-in for the Google Mobile Ads SDK: the request of an ad with its network extras and
// location, and the errors of a load or a show.
package com.google.android.gms.ads

import android.location.Location
import android.os.Bundle

class AdRequest private constructor(
    /**
     * The extras bundles by the class of the network adapter they are for
     */
    val networkExtras: Map<Class<*>, Bundle>,
    val location: Location?
) {
    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()
        private var location: Location? = null

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle) = apply {
            networkExtras[adapterClass] = extras
        }

        fun setLocation(location: Location) = apply { this.location = location }

        fun build() = AdRequest(HashMap(networkExtras), location)
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

open class AdError(val code: Int, val message: String) {
    override fun toString(): String = "Code $code: $message"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)
