/*
 * Connects the Audience Network SDK to the mediation layer. initMain stores the wrapper, applies
 * test mode and privacy settings, subscribes to option changes, and then starts SDK initialization
 * with this object as the init listener. The asynchronous onInitialized callback reports success
 * or failure to the stored wrapper, so listener has to be set before initialize() is called.
 * Privacy changes that arrive later through the options listener go straight to AdSettings. Each
 * ad format method builds an agent from a placement ID read from the format profile.
 */
package com.cleversolutions.ads.mediation.fb

import androidx.annotation.Keep
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

@Keep
class FBProvider : MediationProvider, AudienceNetworkAds.InitListener, AdsSettings.OptionsListener {

    /**
     * Set by initMain and read only by onInitialized. While it is still null, the safe calls there
     * drop the init result.
     */
    @JvmField
    var listener: MediationWrapper? = null

    override fun getRequiredVersion() = "6.1.0"

    override fun getVersionAndVerify(): String {
        return Class.forName("com.facebook.ads.BuildConfig")
                .getField("VERSION_NAME").get(null) as String
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(3)
    }

    override fun initMain(wrapper: MediationWrapper) {
        listener = wrapper
        // The non-null assertion throws when no activity is held, so initMain fails before any SDK
        // setting is applied or any listener is registered.
        val activity = CASWeakActivity.instance!!

        val appContext = activity.context
        if (wrapper.isDemoAdMode) {
            AdSettings.setTestMode(true)
            AdSettings.setDebugBuild(true)
            AdSettings.turnOnSDKDebugger(appContext)
        }
        // A null doNotSell leaves the data processing options untouched at startup. Only a known
        // value is forwarded.
        wrapper.settings.doNotSell?.let {
            onCCPAStateChanged(it)
        }
        onTaggedForChildrenChanged(wrapper.settings.isTaggedForChildren)
        // Registered after the current values are applied, so only later changes reach the
        // callbacks below.
        wrapper.settings.optionChangedEvent.add(this)

        AudienceNetworkAds
                .buildInitSettings(appContext)
                .withInitListener(this)
                .initialize()
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return FBBannerAgent(info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID", null))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return FBInterstitialAgent(info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return FBRewardedAgent(info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID", null))
    }

    // Event FB Init result
    override fun onInitialized(initResult: AudienceNetworkAds.InitResult?) {
        if (initResult != null && initResult.isSuccess) {
            listener?.onInitialized(true)
        } else {
            // A null result falls back to the fixed message "Internal error".
            listener?.onInitialized(false, initResult?.message ?: "Internal error")
        }
    }

    // Event CAS changed COPPA state
    override fun onTaggedForChildrenChanged(forChildren: Boolean?) {
        forChildren?.let {
            // A null tag leaves the mixed-audience flag as it was.
            AdSettings.setMixedAudience(it)
        }
    }

    // Event CAS changed CCPA state
    override fun onCCPAStateChanged(doNotSell: Boolean?) {
        // Only an explicit true turns on the LDU option. Both false and null clear the options
        // with an empty array.
        if (doNotSell == true) {
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        } else {
            AdSettings.setDataProcessingOptions(arrayOf())
        }
    }

    // Event CAS changed GDPR state
    override fun onGDPRStateChanged(consent: Boolean?) {
    }

    // Event CAS changed Test Device mode
    override fun onDebugModeChanged(debug: Boolean) {
    }

    // Event CAS changed Ad Sounds state
    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }
}
