// Stand-in for the Yandex Mobile Ads SDK: the request of an ad with its targeting.
package com.yandex.mobile.ads.common

import android.location.Location

class AdRequest private constructor(
    val age: String?,
    val gender: String?,
    val location: Location?
) {
    class Builder {
        private var age: String? = null
        private var gender: String? = null
        private var location: Location? = null

        fun setAge(age: String) = apply { this.age = age }

        fun setGender(gender: String) = apply { this.gender = gender }

        fun setLocation(location: Location) = apply { this.location = location }

        fun build() = AdRequest(age, gender, location)
    }
}

/**
 * A failed load; code 4 is no fill.
 */
class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val NO_FILL = 4
    }
}

/**
 * The stand-in's load rule: a block id is needed, an empty one is no fill.
 */
internal fun loadResult(blockId: String?): AdRequestError? =
    if (blockId.isNullOrEmpty()) AdRequestError(AdRequestError.NO_FILL, "No ads found for an empty block id")
    else null
