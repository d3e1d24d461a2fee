/*
 * These tests drive the CASTestActivity debugging screen. openDebugger starts it from a host
 * activity with a Yandex-only manager. The tests then click through its tabs and buttons and check
 * the global settings, waterfall rows, toasts, dialogs and the recycler adapter's threading. The
 * screen toggles process-wide settings, so their values are captured when the test instance is
 * built and restored after each test. Ad loads and shows finish asynchronously, so most steps wait
 * for a toast, a view change or manager state.
 */
package com.cleversolutions.ads.testsuit

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.await
import com.cleversolutions.initializeWithOnly
import com.cleversolutions.internal.AdManager
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CASTestActivityTest {
    /**
     * Read when the test instance is built, before any test changes the settings; restoreSettings
     * writes these values back.
     */
    private val settings = CAS.getSettings()
    private val debug = settings.debugMode
    private val muted = settings.mutedAdSounds
    private val refresh = settings.bannerRefreshInterval
    private val mode = settings.loadingMode
    private lateinit var manager: MediationManager
    private lateinit var suite: CASTestActivity

    @After
    fun restoreSettings() {
        settings.debugMode = debug
        settings.mutedAdSounds = muted
        settings.bannerRefreshInterval = refresh
        settings.loadingMode = mode
    }

    /**
     * types sets which ad types the manager enables at start. The suite is built from the intent
     * the host just started, so it receives the manager that openDebugger passed.
     */
    private fun openDebugger(types: Int) {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        manager = initializeWithOnly(host, "Yandex", types)
        CASTestActivity.openDebugger(host, manager)
        suite = Robolectric.buildActivity(CASTestActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun tab(position: Int) = suite.findViewById<TabLayout>(R.id.tabs)!!.getChildAt(position).performClick()

    private fun page(): View {
        val pager = suite.findViewById<ViewPager>(R.id.view_pager)!!
        // The pager keeps neighbouring pages attached, so the current page is the only visible
        // child. single fails unless exactly one child is visible.
        return (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.visibility == View.VISIBLE }
    }

    private fun click(id: Int) = page().findViewById<View>(id)!!.performClick()

    private fun awaitToast(text: String) = await(text) { ShadowToast.getTextOfLatestToast() == text }

    /** The ads shown here pass no callback: the last shown network is saved before the show. */
    private fun awaitShownAndClosed(type: AdType) {
        val adManager = manager as AdManager
        // A show counts as finished when Yandex is recorded as last shown, no waterfall entry is
        // active (index below 0) and no fullscreen ad is visible.
        await("$type shown and closed") {
            manager.getLastActiveMediation(type) == "Yandex" &&
                adManager.waterfall(type)!!.activeIndex.get() < 0 && !adManager.isFullscreenAdVisible
        }
    }

    @Test
    fun settingsLoadShowHideAndIgnoreThroughTheButtons() {
        openDebugger(0)
        click(R.id.switchDebugMode)
        click(R.id.switchMute)
        page().findViewById<EditText>(R.id.editBannerRefresh)!!.setText("45")
        page().findViewById<Spinner>(R.id.managerMode)!!.setSelection(LoadingManagerMode.Manual.ordinal)
        // Running the main looper lets the spinner deliver its selection, which writes the loading
        // mode.
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.switchBannerEnabled, R.id.switchInterEnabled, R.id.switchRewardedEnabled)) click(id)
        // Each switch click inverts its setting. The refresh field and the spinner store 45 and
        // Manual.
        assertEquals(listOf(!debug, !muted, 45, LoadingManagerMode.Manual.ordinal), listOf(settings.debugMode, settings.mutedAdSounds, settings.bannerRefreshInterval, settings.loadingMode))
        // The three enable switches together give flag value 7.
        assertEquals(7, manager.getEnabledAdTypes())

        tab(2)
        val row = { page().findViewById<TextView>(R.id.content)!!.text.toString() }
        // Before any load, the interstitial tab's first row shows the Yandex entry as Pending.
        assertEquals("1. Yandex lvl2: Pending", row())
        click(R.id.loadAction)
        awaitToast("Interstitial Loaded")
        // After loading, the row shows Idle followed by details in parentheses.
        await("cached row") { row().startsWith("1. Yandex lvl2: Idle(") }
        click(R.id.showAction)
        awaitToast("Interstitial Ad closed")
        assertEquals("Yandex", page().findViewById<TextView>(R.id.lastActiveInfo)!!.text.toString())
        // Clicking the row's parent view toggles ignore mode for that network, so the row then
        // shows Skipped.
        page().findViewById<View>(R.id.content)!!.let { it.parent as View }.performClick()
        await("ignored row") { row().startsWith("1. Yandex lvl2: Skipped(") }

        tab(3)
        click(R.id.loadAction)
        awaitToast("Rewarded Loaded")
        click(R.id.showAction)
        await("reward dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("You have been rewarded", shadowOf(dialog).message.toString())
        // The positive button dismisses the reward dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Rewarded))

        tab(1)
        // The banner container belongs to the activity, not to a pager page, so it is found on
        // suite.
        val banner = suite.findViewById<View>(R.id.bannerView) as ViewGroup
        click(R.id.loadAction)
        await("banner shown") { banner.childCount == 1 }
        awaitToast("Banner Ad shown")
        click(R.id.hideAction)
        await("banner hidden") { banner.childCount == 0 }
        // Hiding also sets the container to GONE.
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun statusEventFromAnotherThreadChangesTheListOnTheMainThread() {
        openDebugger(AdType.Interstitial.toFlag())
        await("loaded") { manager.isAdReady(AdType.Interstitial) }
        val adapter = MediationRecyclerViewAdapter(AdType.Interstitial)
        // The status event is delivered from a background thread and joined. The count is still 0
        // afterwards, so the adapter applies the change later on the main thread.
        thread { adapter.onAdStatusChanged(manager.getMediationStatus(AdType.Interstitial)[0]!!) }.join()
        assertEquals(0, adapter.getItemCount())
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the main looper runs the posted update, and the one waterfall entry appears.
        assertEquals(1, adapter.getItemCount())
    }

    @Test
    fun dialogAndNextScreenShowAds() {
        openDebugger(AdType.Interstitial.toFlag() or AdType.Rewarded.toFlag())
        await("loaded") { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        click(R.id.openTestFragment)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The next-screen button is hidden when the test screen is opened as a dialog.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.nextActivity)!!.visibility)
        dialog.findViewById<Button>(R.id.showInter)!!.performClick()
        awaitShownAndClosed(AdType.Interstitial)

        click(R.id.openNextActivity)
        val next = shadowOf(suite).nextStartedActivity
        // The next-screen button starts MainTest, which is then built from that intent to show the
        // rewarded ad.
        assertEquals(MainTest::class.java.name, next.component!!.className)
        val mainTest = Robolectric.buildActivity(MainTest::class.java, next).setup().get()
        mainTest.findViewById<Button>(R.id.showRewarded)!!.performClick()
        awaitShownAndClosed(AdType.Rewarded)
    }
}
