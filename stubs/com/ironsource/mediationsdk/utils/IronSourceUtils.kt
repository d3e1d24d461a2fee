// Stand-in for the IronSource SDK: its version and the holder of the activity it shows ads in.
package com.ironsource.mediationsdk.utils

import android.app.Activity
import java.lang.ref.WeakReference

object IronSourceUtils {
    @JvmStatic
    fun getSDKVersion(): String = "7.1.7"
}

class ContextProvider private constructor() {
    @Volatile
    private var activity = WeakReference<Activity>(null)

    val currentActiveActivity: Activity? get() = activity.get()

    fun updateActivity(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    companion object {
        private val instance = ContextProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}
