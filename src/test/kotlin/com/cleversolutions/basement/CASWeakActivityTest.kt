/*
 * Checks under Robolectric that CASWeakActivity keeps the most recently resumed activity, tells
 * registered AppPauseListener objects only when the app as a whole goes to the background and
 * back, and answers installed-app queries from the shadow package manager.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.content.pm.PackageInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CASWeakActivityTest {

    @Test
    fun tracksResumedActivityAndAppPause() {
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        CASWeakActivity.set(first.get())
        // setup() resumes the second activity, and that alone replaces the one passed to set.
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(second.get(), CASWeakActivity.get())

        val events = ArrayList<String>()
        val listener = object : CASWeakActivity.AppPauseListener {
            override fun onPause() { events += "pause" }
            override fun onResume() { events += "resume" }
        }
        CASWeakActivity.pauseListeners.add(listener)
        // Stopping an older activity is not the app going to the background
        first.pause().stop()
        assertEquals(emptyList<String>(), events)
        second.pause().stop()
        second.restart().start().resume()
        // Stopping the current activity gives exactly one pause, and bringing it back gives one
        // resume, in that order.
        assertEquals(listOf("pause", "resume"), events)
        // The listener list is shared state, so the listener is taken out before the test goes on.
        CASWeakActivity.pauseListeners.remove(listener)

        // A finishing activity gives way to the newest live one
        first.restart().start().resume()
        second.get().finish()
        assertSame(first.get(), CASWeakActivity.get())
    }

    @Test
    fun answersInstalledAppsFromPackageManager() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CASWeakActivity.set(activity)
        for (name in listOf("com.example.a", "com.example.c")) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        // The result holds the indexes, within the list given, of the installed names: a at 0 and
        // c at 2, with b left out.
        assertArrayEquals(
            intArrayOf(0, 2),
            CASWeakActivity.filterInstalledApps(listOf("com.example.a", "com.example.b", "com.example.c"))
        )
        assertArrayEquals(IntArray(0), CASWeakActivity.filterInstalledApps(emptyList()))
        // hasInstalled answers 1 or 0, not a Boolean.
        assertEquals(1, CASWeakActivity.hasInstalled("com.example.c"))
        assertEquals(0, CASWeakActivity.hasInstalled("com.example.b"))
    }
}
