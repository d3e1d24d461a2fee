/*
 * Connects the Kidoz SDK to the mediation layer by reading an app ID and token, checking them,
 * starting the SDK and creating a banner agent or a shared interstitial agent for interstitial and
 * rewarded placements. prepareSettings must run before initMain, which validates the stored values
 * and, only if they pass, registers with EventBus and initializes the SDK. The result comes back
 * through onHandleEvent or the SDKEventListener callbacks, and each of those paths ends in
 * onInitialized with a success flag and an error text.
 */
package com.cleversolutions.adapters.kidoz

import androidx.annotation.Keep
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.general.EventMessage
import com.kidoz.sdk.api.general.utils.ConstantDef
import com.kidoz.sdk.api.general.utils.Utils
import com.kidoz.sdk.api.interfaces.SDKEventListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class KidozAdapter : MediationAdapter("Kidoz"), SDKEventListener {

    override fun getAdapterVersion(): String
        = "8.9.2.1"

    override fun getRequiredVersion(): String
        = ""

    /**
     * Kidoz token filled by prepareSettings; initMain accepts it only with 1 to 48 characters.
     */
    private var token = ""

    override fun getVersionAndVerify(): String {
        return KidozSDK.getSDKVersion()
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        ConstantDef.setDGM(debug)
        KidozSDK.setLoggingEnabled(debug)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Settings are read only while either value is empty, and then both are replaced, so an
        // app ID set earlier is overwritten when only the token was missing.
        if (appID.isEmpty() || token.isEmpty()) {
            if (info.isDemo) {
                appID = "5"
                token = "i0tnrdwdtq0dm36cqcpg6uyuwupkj76s"
            } else {
                val settings = info.readSettings()
                appID = settings.optString("AppID", "")
                token = settings.optString("Token", "")
            }
        }
    }

    // Initialization rules
    override fun initMain() {
        // Checks run in order and stop at the first failure: a missing ID, then a token that is
        // empty or over 48 characters (a 49-character token fails), then an ID that does not parse
        // as a Long ("12a" fails).
        when {
            appID.isEmpty() -> onInitialized(false, "App ID Not Found")
            token.isEmpty() || token.length > 48 -> onInitialized(false, "App Token must have 1-48 size")
            else -> {
                try {
                    appID.toLong()
                } catch (e: NumberFormatException) {
                    onInitialized(false, "App ID must be an integer")
                    return
                }
                val activity = contextService.activity
                onDebugModeChanged(settings.debugMode)
                // Registration comes before initialize so a result event posted during
                // initialization can reach onHandleEvent.
                EventBus.getDefault().register(this)
                // An SDK that is already initialized reports success at once instead of being
                // initialized again.
                if (KidozSDK.isInitialised()) {
                    onInitSuccess()
                } else {
                    Utils.preInitiate(activity)
                    KidozSDK.initialize(activity.applicationContext, appID, token)
                }
            }
        }
    }

    @Keep
    @Subscribe
    fun onHandleEvent(ev: EventMessage) {
        // Only INIT_SDK and the two failure types change the initialization state; any other
        // message is just logged with its extra parameter.
        when (ev.messageType) {
            EventMessage.MessageType.INIT_SDK -> onInitSuccess()
            EventMessage.MessageType.INIT_SDK_FAIL_NO_SERVER_RESULT -> onInitError("No server result")
            EventMessage.MessageType.INIT_SDK_FAIL_VALIDATION_EXCEPTION -> onInitError("Validation exception")
            else -> log(ev.messageType.name + ":" + ev.additionalParam)
        }
    }

    override fun onInitError(error: String) {
        onInitialized(false, error)
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

}
