package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException
import androidx.annotation.WorkerThread
import org.json.JSONException
import java.lang.reflect.InvocationTargetException

interface MediationProvider {

    /**
     * Returns the SDK version required by the adapter as a String.
     * Example: "1.0.5"
     *
     * @return usual 3 digital version of SDK.
     */
    @WorkerThread
    fun getRequiredVersion(): String

    /**
     * Returns the actual SDK version of MediationProvider.
     * And verify access to implementation
     *
     * @return The actual version of the MediationProvider.
     *
     * @throws ClassNotFoundException Some class not exist or missing implement.
     */
    @WorkerThread
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Loading the SDK's classes here doubles as the check that the SDK is present. A missing class
     * or field surfaces as one of the declared reflection exceptions rather than a crash later.
     */
    fun getVersionAndVerify(): String

    /**
     * Method where implement setup ad unit and ad format settings
     *
     * @param info format profile (Required)
     * @param wrapper wrapper of the mediation network
     */
    @WorkerThread
    @Throws(JSONException::class)
    fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper)

    /**
     * Request initialize external SDK
     *
     * @param wrapper wrapper where implementations idle state and inform listener
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initMain(wrapper: MediationWrapper)

    /**
     * Create Agent for Banner format of Ad Unit
     *
     * @param info format profile (Required)
     *
     * @return new instance of agent class for work with Banner format
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initBanner(info: MediationInfo): MediationBannerAgent

    /**
     * Create Agent for Interstitial format of Ad Unit
     *
     * @param info format profile (Required)
     *
     * @return new instance of agent class for work with Interstitial format
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initInterstitial(info: MediationInfo): MediationAgent

    /**
     * Create Agent for Rewarded format of Ad Unit
     *
     * @param info format profile (Required)
     *
     * @return new instance of agent class for work with Rewarded format
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initRewarded(info: MediationInfo): MediationAgent

    /**
     * Check has early initialize or not.
     *
     * @return true - provider required initialize when app starts
     * false - provider initialized with first ad unit without delay
     */
    @WorkerThread
    fun isEarlyInit(): Boolean

}
