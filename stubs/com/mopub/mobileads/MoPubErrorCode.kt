// Stand-in for the MoPub SDK: the error codes its callbacks report.
package com.mopub.mobileads

enum class MoPubErrorCode {
    NO_FILL
}

/**
 * The stand-in's load rule: an ad unit id is needed, an empty one is no fill.
 */
internal fun loadError(adUnitId: String?): MoPubErrorCode? =
    if (adUnitId.isNullOrEmpty()) MoPubErrorCode.NO_FILL else null
