// Stand-in for the MoPub SDK (com.mopub), which cannot be had here: only the members the adapter
// calls; initialization succeeds, no network traffic.
package com.mopub.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mopub.common.logging.MoPubLog

interface SdkInitializationListener {
    fun onInitializationFinished()
}

class SdkConfiguration private constructor(
    val adUnitId: String,
    val logLevel: MoPubLog.LogLevel
) {
    class Builder(private val adUnitId: String) {
        private var logLevel = MoPubLog.LogLevel.NONE

        fun withLogLevel(level: MoPubLog.LogLevel) = apply { logLevel = level }

        fun build() = SdkConfiguration(adUnitId, logLevel)
    }
}

/**
 * The reward of a completed rewarded ad
 */
class MoPubReward(val label: String, val amount: Int)

object MoPub {
    const val SDK_VERSION = "5.17.0"

    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var initialized = false

    @JvmStatic
    fun isSdkInitialized(): Boolean = initialized

    @JvmStatic
    fun initializeSdk(context: Context, configuration: SdkConfiguration, listener: SdkInitializationListener?) {
        handler.post {
            initialized = true
            listener?.onInitializationFinished()
        }
    }
}
