// Stand-in for the Kidoz SDK: its debug flag and the step before initialization.
package com.kidoz.sdk.api.general.utils

import android.app.Activity

object ConstantDef {
    var debugMode = false
        private set

    @JvmStatic
    fun setDGM(debug: Boolean) {
        debugMode = debug
    }
}

object Utils {
    /**
     * Prepares the activity for the SDK; the stand-in has nothing to prepare.
     */
    @JvmStatic
    fun preInitiate(activity: Activity) = Unit
}
