/*
 * Sets up the mediation in demo mode with banner, interstitial and rewarded ads enabled, then lays
 * a banner view over the whole content. onCreate must run before the show and debugger methods,
 * since they read the lateinit manager. Initialization, load and show events all go to log. Each
 * show call creates its own Events tagged with its ad type.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.testsuit.CASTestActivity

/**
 * A host app's part: initializes the mediation in demo mode, loads and shows each ad type, and
 * opens the debugger screen.
 * Every event it receives goes to [log].
 */
class ExampleActivity : Activity() {
    /**
     * Read each time an event arrives, so a value set before onCreate receives every event,
     * including the initialization result; the default prints the message.
     */
    var log: (String) -> Unit = { println(it) }

    lateinit var manager: MediationManager
        private set

    lateinit var banner: CASBannerView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Flags combine by bitwise or: 1 or 2 or 4 gives 7, enabling all three formats.
        val allTypes = AdType.Banner.toFlag() or AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag()
        // The fourth argument, true, turns demo mode on; "demo" is passed as the app id.
        manager = CAS.initialize(this, "demo", allTypes, true, object : OnInitializationListener {
            override fun onInitialization(success: Boolean, error: String?) {
                log("Initialized: $success ${error ?: ""}")
            }
        })
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) = log("$type loaded")
            override fun onAdFailedToLoad(type: AdType, error: String?) = log("$type failed to load: $error")
        })
        banner = CASBannerView(this, manager, AdPosition.BottomCenter)
        banner.setListener(Events(AdType.Banner))
        // The banner view fills the content, and its BottomCenter position places the ad at the
        // bottom center inside it.
        addContentView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun showInterstitial() = manager.showInterstitial(this, Events(AdType.Interstitial))

    fun showRewarded() = manager.showRewardedAd(this, Events(AdType.Rewarded))

    fun openDebugger() = CASTestActivity.openDebugger(this, manager)

    /**
     * Inner class, so every callback goes through the activity's current log. The type prefixes
     * each message, for example "Interstitial closed", which ExampleRun waits for.
     */
    private inner class Events(private val type: AdType) : AdCallback {
        override fun onShown(ad: AdStatusHandler) = log("$type shown by ${ad.getNetwork()}")
        override fun onShowFailed(message: String) = log("$type show failed: $message")
        override fun onClicked() = log("$type clicked")
        override fun onComplete() = log("$type completed")
        override fun onClosed() = log("$type closed")
    }
}
