/*
 * Keeps one process-wide context service. init stores the application context of any context it is
 * given and reuses the current instance while that context is equal, so later calls from
 * activities get the same object. Activities are read from CASWeakActivity on each access and are
 * never stored here.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import com.cleversolutions.basement.CASWeakActivity

/**
 * The one context service of the library: the application context given at initialization, and
 * activities from [CASWeakActivity].
 */
internal class ContextService private constructor(
    override val context: Context
) : com.cleversolutions.ads.mediation.ContextService {

    /**
     * When the stored context is not an Application, this falls back to the activity getter, which
     * can throw ActivityNotFoundException if no activity is held.
     */
    override val application: Application
        get() = context as? Application ?: activity.application

    override val activity: Activity
        @Throws(ActivityNotFoundException::class)
        get() = CASWeakActivity.get()

    override val activityOrNull: Activity?
        get() = try {
            CASWeakActivity.get()
        } catch (e: ActivityNotFoundException) {
            null
        }

    val preferences: SharedPreferences? by lazy {
        context.getSharedPreferences("com.cleversolutions.ads", Context.MODE_PRIVATE)
    }

    companion object {
        @Volatile
        private var current: ContextService? = null

        val instance: ContextService
            get() = current ?: throw IllegalStateException("CAS is not initialized")

        fun init(context: Context): ContextService {
            val app = context.applicationContext ?: context
            // A different application context replaces current; an equal one keeps the old
            // instance, along with its lazily opened preferences.
            return current?.takeIf { it.context == app } ?: ContextService(app).also { current = it }
        }
    }
}
