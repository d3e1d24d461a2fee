// Stand-in for the Google Mobile Ads SDK: the audience tags and test devices of every request.
package com.google.android.gms.ads

class RequestConfiguration private constructor(
    val tagForChildDirectedTreatment: Int,
    val tagForUnderAgeOfConsent: Int,
    val testDeviceIds: List<String>
) {
    fun toBuilder(): Builder = Builder()
        .setTagForChildDirectedTreatment(tagForChildDirectedTreatment)
        .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
        .setTestDeviceIds(testDeviceIds)

    class Builder {
        private var childDirected = TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
        private var underAge = TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED
        private var testDeviceIds = emptyList<String>()

        fun setTagForChildDirectedTreatment(tag: Int) = apply { childDirected = tag }

        fun setTagForUnderAgeOfConsent(tag: Int) = apply { underAge = tag }

        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }

        // The SDK's builder also sets a maximum ad content rating. This stub carries only the two
        // audience tags and the test device ids.
        fun build() = RequestConfiguration(childDirected, underAge, testDeviceIds)
    }

    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED = -1
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1
    }
}
