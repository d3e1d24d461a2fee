package com.cleversolutions.ads.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * The contexts that adapters and agents work with.
 */
interface ContextService {
    /**
     * The application context
     */
    val context: Context

    val application: Application

    /**
     * The current activity; throws [android.content.ActivityNotFoundException] without one
     */
    val activity: Activity

    val activityOrNull: Activity?
}
