package com.cleversolutions.ads

import androidx.annotation.Keep

/**
 * Content of the last page interstitial, read from json by the plugin bridge.
 */
@Keep
class LastPageAdContent
