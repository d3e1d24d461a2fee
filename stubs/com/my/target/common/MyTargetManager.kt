// Stand-in for the myTarget SDK (com.my.target), which cannot be had here: only the members the
// adapter calls; initialization succeeds, no network traffic.
package com.my.target.common

import android.content.Context
import android.os.Handler
import android.os.Looper

class MyTargetManager {
    companion object {
        internal val handler by lazy { Handler(Looper.getMainLooper()) }

        @JvmStatic
        fun setDebugMode(enable: Boolean) {}

        @JvmStatic
        fun initSdk(context: Context) {}
    }
}

/**
 * The stand-in's load rule: a slot id of 1 or more loads, any other slot has no ad.
 */
internal fun noAdReason(slotId: Int): String? =
    if (slotId < 1) "No ad for slot $slotId" else null
