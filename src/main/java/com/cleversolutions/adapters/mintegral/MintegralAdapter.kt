/*
 * Configures and starts the Mintegral SDK for the mediation layer and builds the banner,
 * interstitial and rewarded agents from each placement's settings. prepareSettings fills in the
 * app ID and key. initMain needs both to be non-empty before it applies the debug, GDPR and CCPA
 * settings and calls the SDK's init. The SDK answers through onInitSuccess or onInitFail, which
 * forward to onInitialized. In demo mode every identifier comes from fixed literals rather than
 * the settings JSON.
 */
package com.cleversolutions.adapters.mintegral

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.mbridge.msdk.MBridgeConstans
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

class MintegralAdapter : MediationAdapter("Mintegral"), SDKInitStatusListener {

    /**
     * Returns the SDK_VERSION constant, looked up by class name and field name in the SDK's
     * configuration class.
     */
    override fun getVersionAndVerify(): String {
        return getConstValue("com.mbridge.msdk.out.MBConfiguration", "SDK_VERSION")
        }

    override fun getAdapterVersion(): String = "15.5.51.1"

    override fun getRequiredVersion(): String = "MAL_15.5.51"

    private var appKey = ""

    override fun prepareSettings(info: MediationInfo) {
        // Settings are read once; after both values are filled, later calls keep them.
        if (appID.isNotEmpty() && appKey.isNotEmpty()) return
        if (info.isDemo) {
            appID = "YOUR_APP_ID"
            appKey = "YOUR_APP_KEY"
        } else {
            val json = info.readSettings()
            appID = json.optString("appId")
            // The app key is stored in the settings under "apiKey".
            appKey = json.optString("apiKey")
        }
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        MBridgeConstans.DEBUG = debugMode
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return if (info.isDemo) {
            // bid test
            MintegralBannerAgent("138791", 146879)
        } else {
            // Each ad format reads its own pair of keys, here banner_placement and banner_unit;
            // the agent turns the unit number into a string when it builds its bid parameters.
            val json = info.readSettings()
            val placementId = json.optString("banner_placement")
            MintegralBannerAgent(placementId, json.getInt("banner_unit"))
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return if (info.isDemo) {
            // bid test
            MintegralInterstitialAgent("138781", 146869)
        } else {
            val json = info.readSettings()
            val placementId = json.optString("inter_placement")
            MintegralInterstitialAgent(placementId, json.getInt("inter_unit"))
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return if (info.isDemo) {
            // bid test
            MintegralRewardedAgent("138786", 146874)
        } else {
            val json = info.readSettings()
            val placementId = json.optString("reward_placement")
            MintegralRewardedAgent(placementId, json.getInt("reward_unit"))
        }
    }

    override fun initMain() {
        // Either missing value ends initialization as failed before the SDK is touched.
        if (appID.isEmpty()) {
            onInitialized(false, "AppId is empty")
            return
        }
        if (appKey.isEmpty()) {
            onInitialized(false, "AppKey is empty")
            return
        }
        val context = contextService.application
        onDebugModeChanged(settings.debugMode)
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        // Consent errors are only logged, so initialization continues without them.
        try {
            // Manifest metadata takes priority over the mediation consent setting; only the value
            // "1" counts as consent, and any other value sets status 0.
            val gdpr = getMetaData("MB_gdpr")
            if (gdpr == null) {
                // userConsent 1 maps to status 1 and 2 maps to status 0; any other value leaves
                // the SDK's consent untouched.
                when (settings.userConsent) {
                    1 ->
                        sdk.setConsentStatus(context, 1)
                    2 ->
                        sdk.setConsentStatus(context, 0)
                }
            } else {
                sdk.setConsentStatus(context, if (gdpr == "1") {
                    1
                } else {
                    0
                })
            }
        } catch (e: Throwable) {
            warning("User consent error: $e")
        }
        try {
            val ccpa = getMetaData("MB_ccpa")
            if (ccpa == null) {
                // ccpaStatus 1 turns do-not-track on and 2 turns it off; other values make no
                // call.
                when (settings.ccpaStatus) {
                    1 -> sdk.setDoNotTrackStatus(context, true)
                    2 -> sdk.setDoNotTrackStatus(context, false)
                }
            } else {
                // Any metadata value except "0" turns do-not-track on, so both "1" and "yes"
                // enable it.
                sdk.setDoNotTrackStatus(context, ccpa != "0")
            }
        } catch (e: Throwable) {
            warning("CCPA error: $e")
        }
        // The result arrives asynchronously through this adapter's SDKInitStatusListener
        // callbacks.
        sdk.init(sdk.getMBConfigurationMap(appID, appKey), context, this)
    }

    override fun onInitSuccess() {
        onInitialized(true, "")
    }

    override fun onInitFail(message: String?) {
        // A null message is reported as "Null".
        onInitialized(false, message ?: "Null")
    }
}
