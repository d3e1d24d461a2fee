/*
 * Mutable data holder for an app id and three further id strings.
 */
package com.cleversolutions.internal.adapters

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
internal data class AdColonyParams(
    var appId: String = "",
    var banner_Id: String = "",
    var inter_Id: String = "",
    var reward_Id: String = ""
)
