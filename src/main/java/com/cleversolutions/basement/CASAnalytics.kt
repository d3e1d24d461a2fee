package com.cleversolutions.basement

import android.os.Bundle
import android.util.Log

/**
 * Analytics events; logged only, no analytics service is bundled.
 */
object CASAnalytics {
    fun log(event: String, params: Bundle) {
        Log.d("CAS", "Analytics $event $params")
    }

    fun logError(source: String, action: String, reason: String) {
        Log.d("CAS", "Analytics error $source $action: $reason")
    }
}
