// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads), which cannot be had here:
// only the members the adapter calls; initialization succeeds, no network traffic.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

interface InitializationListener {
    fun onInitializationCompleted()
}

object MobileAds {
    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    var isLoggingEnabled = false
        private set

    var userConsent: Boolean? = null
        private set

    @JvmStatic
    fun getLibraryVersion(): String = "4.2.0"

    @JvmStatic
    fun enableLogging(enable: Boolean) {
        isLoggingEnabled = enable
    }

    @JvmStatic
    fun setUserConsent(consent: Boolean) {
        userConsent = consent
    }

    @JvmStatic
    fun initialize(context: Context, listener: InitializationListener) {
        handler.post { listener.onInitializationCompleted() }
    }
}
