// Stand-in for the Kidoz SDK (com.kidoz.sdk.api), which cannot be had here: only the members the
// adapter calls. Initialization succeeds for a non-empty publisher id and token and is told as an
// EventMessage on the EventBus, posted on the main looper; no network traffic.
package com.kidoz.sdk.api

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.kidoz.sdk.api.general.EventMessage
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import org.greenrobot.eventbus.EventBus

object KidozSDK {
    internal val handler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var initialised = false

    var isLoggingEnabled = false
        private set

    @JvmStatic
    fun getSDKVersion(): String = "8.9.2"

    @JvmStatic
    fun isInitialised(): Boolean = initialised

    @JvmStatic
    fun setLoggingEnabled(enabled: Boolean) {
        isLoggingEnabled = enabled
    }

    /**
     * An empty publisher id or token fails validation and leaves the SDK as it was.
     */
    @JvmStatic
    fun initialize(context: Context, publisherID: String, securityToken: String) {
        handler.post {
            val valid = publisherID.isNotEmpty() && securityToken.isNotEmpty()
            if (valid) initialised = true
            EventBus.getDefault().post(
                EventMessage(
                    if (valid) EventMessage.MessageType.INIT_SDK
                    else EventMessage.MessageType.INIT_SDK_FAIL_VALIDATION_EXCEPTION
                )
            )
        }
    }

    @JvmStatic
    fun getKidozBanner(activity: Activity?): KidozBannerView =
        KidozBannerView(requireNotNull(activity) { "Kidoz banner needs an activity" })

    /**
     * The SDK watches installs of the apps it promotes; the stand-in watches nothing.
     */
    @JvmStatic
    fun registerPackageChangeReceiver(activity: Activity?) = Unit

    @JvmStatic
    fun unregisterPackageChangeReceiver(activity: Activity?) = Unit

    /**
     * The stand-in's load rule: ads load once the SDK is initialised, while the device is online.
     * @return the load error, or null when the ad loads
     */
    @Suppress("DEPRECATION")
    internal fun loadError(context: Context?): String? {
        val connectivity = context?.applicationContext
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return when {
            !initialised -> "SDK is not initialised"
            connectivity?.activeNetworkInfo?.isConnected != true -> "No internet connection"
            else -> null
        }
    }
}
