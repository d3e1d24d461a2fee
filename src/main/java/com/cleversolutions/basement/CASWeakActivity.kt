/*
 * Keeps weak references to the app's activities, so ad code can find a current Activity without
 * holding it alive. It also tells `pauseListeners` when the app appears to go to the background
 * and come back. The single instance is created by the first `set` call, and its constructor
 * registers it for lifecycle callbacks. Each resume moves that activity to the end of the list, so
 * the last live entry is the most recent one. `get` walks that list from newest to oldest. The
 * package helpers use `get` to reach a PackageManager.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import com.cleversolutions.internal.CASLogger
import java.lang.ref.WeakReference

/**
 * The constructor is private, so only `set` creates an instance, and only when none exists.
 */
class CASWeakActivity private constructor(activity: Activity) :
    Application.ActivityLifecycleCallbacks {
    interface AppPauseListener {
        fun onPause()
        fun onResume()
    }

    /**
     * The application context is held strongly because it outlives any single activity.
     */
    val context: Context = activity.applicationContext

    /**
     * Entries are ordered from oldest to newest resume.
     */
    private var activities: ArrayList<WeakReference<Activity>> = arrayListOf()
    /**
     * `paused` makes `onResume` fire only after a matching `onPause`. Switching between activities
     * therefore notifies no one.
     */
    private var paused = false

    override fun onActivityDestroyed(activity: Activity) {
        // Besides the destroyed activity, this also drops cleared references and any activity that
        // is finishing.
        activities.removeAll { entry ->
            val item = entry.get()
            item == null || item == activity || item.isFinishing
        }
    }

    override fun onActivityResumed(activity: Activity) {
        set(activity)
        if (paused) {
            paused = false
            if (CASLogger.isDebugEnabled()) {
                Log.d("CAS", "Main activity are resumed")
            }
            // Next node is taken before the call so a listener may unsubscribe itself
            var node = pauseListeners.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onResume()
                } catch (e: Throwable) {
                    pauseListeners.handlerException(e)
                }
                node = next
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The newest live entry is taken as the foreground activity. Listeners are paused only if
        // the stopping activity is that one, or if none is alive. Example: with A resumed, then B,
        // a stop of A finds B as newest, so no pause fires.
        val resumed = activities.findLast { it.get() != null }?.get()
        if (resumed == null || resumed == activity) {
            paused = true
            if (CASLogger.isDebugEnabled()) {
                Log.d("CAS", "Main activity are paused")
            }
            // As in `onActivityResumed`, `next` is read before the call, so a listener may
            // unsubscribe itself.
            var node = pauseListeners.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onPause()
                } catch (e: Throwable) {
                    pauseListeners.handlerException(e)
                }
                node = next
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityPaused(activity: Activity) {}

    init {
        // Registration happens once, because `set` builds an instance only when none exists.
        activity.application.registerActivityLifecycleCallbacks(this)
        activities.add(WeakReference(activity))
    }

    companion object {
        val pauseListeners = CASEvent<AppPauseListener>()

        private var instance: CASWeakActivity? = null

        @Throws(ActivityNotFoundException::class)
        fun get(): Activity {
            val weakActivity = getInstance() ?: throw ActivityNotFoundException(
                "Weak activity reference not initialized"
            )

            var fallback: Activity? = null
            val activities = weakActivity.activities
            // Every entry visited before returning is removed, whether cleared or finishing.
            // Example: with [A, B(finishing)], B is removed and A is returned. If all are
            // finishing, the newest one is returned and the list is left empty.
            for (i in activities.lastIndex downTo 0) {
                val activity = activities[i].get()
                if (activity != null) {
                    if (!activity.isFinishing) return activity
                    if (fallback == null) fallback = activity
                }
                activities.removeAt(i)
            }
            // Throws when the list holds no live activity at all.
            return fallback ?: throw ActivityNotFoundException()
        }

        fun getInstance(): CASWeakActivity? {
            return instance
        }

        private fun setInstance(activity: CASWeakActivity) {
            instance = activity
        }

        fun set(activity: Activity) {
            // On the first call the constructor adds the activity itself, so nothing else is done.
            val instance = instance ?: return setInstance(CASWeakActivity(activity))

            // Removes any earlier entry for the same activity, so it appears only once, at the
            // newest position.
            val iterator = instance.activities.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().get() == activity) {
                    iterator.remove()
                }
            }
            instance.activities.add(WeakReference(activity))
            if (CASLogger.isDebugEnabled()) {
                Log.d("CAS", "Main activity changed")
            }
        }

        fun hasInstalled(bundle: String): Int {
            try {
                // Returns 1 if `bundle` is installed, else 0. Any failure, including `get` finding
                // no activity, also gives 0.
                val packages = get().packageManager?.getInstalledPackages(PackageManager.GET_META_DATA) ?: return 0
                return packages.find {
                    try {
                        it.packageName == bundle
                    } catch (e: Throwable) {
                        false
                    }
                }?.let { 1 } ?: 0
            } catch (e: Throwable) {
                Log.e("CAS", "Catched filterInstalledApps", e)
            }
            return 0
        }

        /**
         * Returns the indexes into `bundlesList` of the packages that are installed. Example: for
         * ["a","b","c"] with b and a installed, the result is [0,1]. Because of the `break`, a
         * duplicated name matches only at its first index.
         */
        fun filterInstalledApps(bundlesList: List<String>): IntArray {
            if (bundlesList.isEmpty()) return IntArray(0)
            try {
                val packages = get().packageManager?.getInstalledPackages(PackageManager.GET_META_DATA)
                    ?: return IntArray(0)

                val list = ArrayList<Int>()
                val size = bundlesList.size
                for (pkg in packages) {
                    try {
                        val packageName = pkg.packageName
                        for (i in 0 until size) {
                            val bundle = bundlesList[i]
                            if (packageName == bundle) {
                                list.add(i)
                                break
                            }
                        }
                    } catch (e: Throwable) {
                    }
                }
                // Indexes are collected in the package manager's order, so they are sorted into
                // ascending order here.
                return IntArray(list.size) { list[it] }.apply { sort() }
            } catch (e: Throwable) {
                Log.e("CAS", "Catched filterInstalledApps", e)
            }
            return IntArray(0)
        }
    }
}
