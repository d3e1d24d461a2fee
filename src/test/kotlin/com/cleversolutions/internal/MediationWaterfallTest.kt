/*
 * Drives an interstitial MediationWaterfall of Yandex providers under Robolectric and checks
 * several behaviours: the order of requests, timeouts, growing retry delays, a single No Fill
 * report, price-driven reordering, ignore mode, which agent keeps the network after a late
 * failure, and manual loading. Each test builds its waterfall with waterfallOf, then steps it by
 * running code on the CASHandler worker through onWorker. Instead of waiting in real time, it
 * hands future times to checkState. The loading mode is a shared setting, so restoreMode sets it
 * back to Optimal after every test.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.AdRecorder
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.await
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.initializeWithOnly
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediationWaterfallTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun restoreMode() {
        CAS.getSettings().loadingMode = LoadingManagerMode.Optimal.ordinal
    }

    /**
     * An empty blockId is what the tests below use for a provider whose load ends in No Fill.
     */
    private fun provider(id: String, blockId: String, lvl: Int = 1, price: Double = -1.0, loadMode: Int = -1) =
        MediationInfoData("Yandex", lvl, id, prices = mapOf("all" to price), settings = "{\"inter_id\":\"$blockId\"}", loadMode = loadMode)

    /** An interstitial waterfall of the providers, enabled; the main looper is not run. */
    private fun waterfallOf(vararg providers: MediationInfoData, loads: AdRecorder = AdRecorder()): MediationWaterfall {
        // With flag 0 no ad type is enabled here, so nothing loads until setEnabled below, once
        // the providers are in place.
        val manager = initializeWithOnly(activity, "Yandex", 0) as AdManager
        val adapter = AdsSdk.getAdapter("Yandex")!!.apply { initialize() }
        // The waterfall is set up only after the adapter reports STATE_READY.
        await("Yandex started") { adapter.state == MediationAdapter.STATE_READY }
        val waterfall = manager.waterfall(AdType.Interstitial)!!
        onWorker {
            // The first argument lists the indexes of the providers to use: here every one, in the
            // order given.
            waterfall.setupProviders(IntArray(providers.size) { it }, arrayOf(*providers))
        }
        manager.onAdLoadEvent.add(loads)
        manager.setEnabled(AdType.Interstitial, true)
        // The empty block runs after the tasks that setEnabled posted to the worker, so the
        // waterfall has started when this returns.
        onWorker {}
        return waterfall
    }

    /** Runs the block on the worker thread and waits for it, without running the main looper. */
    private fun onWorker(block: () -> Unit) {
        val latch = CountDownLatch(1)
        CASHandler.post { block(); latch.countDown() }
        // The wait is capped at ten seconds, and its result is not checked, so a block that
        // overruns does not fail the test here.
        latch.await(10, TimeUnit.SECONDS)
    }

    private fun statuses(waterfall: MediationWaterfall) = waterfall.agents.map { it?.currStatus }

    /**
     * Reads the agent's private retryDelay field by reflection.
     */
    private fun retryDelay(agent: MediationAgent): Long =
        MediationAgent::class.java.getDeclaredField("retryDelay").apply { isAccessible = true }.getLong(agent)

    @Test
    fun targetLevelFirstThenTimeoutMovesOn() {
        CAS.getSettings().loadingMode = LoadingManagerMode.HighPerformance.ordinal
        // B has level 2, above A and C at level 1.
        val waterfall = waterfallOf(provider("A", "a"), provider("B", "b", lvl = 2), provider("C", "c"))
        // Only the highest level is requested first, one at a time in this mode
        assertEquals(listOf(null, AgentStatus.Loading, null), statuses(waterfall))
        // Seconds since the request was sent
        assertTrue(waterfall.agents[1]!!.lastResponseTime in 0..5)

        onWorker {
            // A time a minute ahead makes B's request time out, and run then requests the next
            // provider.
            waterfall.agents[1]!!.checkState(System.currentTimeMillis() + 60_000L, false)
            waterfall.run()
        }
        // Only A is loading after B's timeout; C is still not requested, as this mode loads one at
        // a time.
        assertEquals(listOf(AgentStatus.Loading, AgentStatus.Timeout, null), statuses(waterfall))
        assertEquals("Request timeout", waterfall.agents[1]!!.getError())
    }

    @Test
    fun failedProviderIsRetriedWithGrowingDelay() {
        // A fails because its block id is empty, while B loads, so the ad becomes ready.
        val waterfall = waterfallOf(provider("A", ""), provider("B", "b"))
        await("loaded") { waterfall.agents[0]?.currStatus == AgentStatus.Error && waterfall.isAdReady }
        val failed = waterfall.agents[0]!!
        assertEquals("No Fill", failed.getError())
        // The first retry delay is loadTimeout plus a sixth of it; the 46_666 used below is 40000
        // + 6666.
        assertEquals(waterfall.loadTimeout + waterfall.loadTimeout / 6, retryDelay(failed))

        // Once its delay has passed the provider is requested again
        onWorker {
            // Ten minutes ahead is past the retry delay, so the agent returns to Idle and run
            // requests it again.
            failed.checkState(System.currentTimeMillis() + 600_000L, false)
            assertEquals(AgentStatus.Idle, failed.currStatus)
            waterfall.run()
        }
        await("retried") { failed.currStatus == AgentStatus.Error && retryDelay(failed) > 46_666L }
        // Each further failure adds a sixth of the delay to itself: 46666 + 7777 = 54443.
        assertEquals(46_666L + 46_666L / 6, retryDelay(failed))
    }

    @Test
    fun noFillComesOnceWhenEveryProviderFailed() {
        val loads = AdRecorder()
        val waterfall = waterfallOf(provider("A", ""), provider("B", ""), loads = loads)
        await("both failed") { waterfall.agents.all { it?.currStatus == AgentStatus.Error } }
        // Five more awaits give any second load-failed event a chance to arrive before the list is
        // checked.
        repeat(5) { await("idle") { true } }
        assertEquals(listOf("load failed Interstitial No Fill"), loads.events)
    }

    @Test
    fun priceMovesProviderAndIgnoredOneIsSkipped() {
        val waterfall = waterfallOf(provider("A", "a", price = 1.0), provider("B", "b", price = 2.0))
        await("both loaded") { waterfall.agents.all { it?.isAdCached() == true } }
        val manager = waterfall.manager

        // Raising B's eCPM to 3.0 is what puts it ahead of A in the mediation order.
        waterfall.agents[1]!!.onEcpmChanged(3.0)
        await("moved") { manager.getMediationOrder(AdType.Interstitial).first().identifier == "B" }
        assertEquals(listOf("B", "A"), manager.getMediationOrder(AdType.Interstitial).map { it.identifier })

        // After the move, index 0 is B; ignoring it marks it Skipped, so the show goes to A.
        manager.getMediationStatus(AdType.Interstitial)[0]!!.toggleIgnoreMode()
        await("ignored") { manager.getMediationStatus(AdType.Interstitial)[0]!!.getStatus() == "Skipped" }
        val callback = AdRecorder()
        manager.showInterstitial(activity, callback)
        await("closed") { callback.events.contains("closed") }
        assertEquals(listOf("shown A", "closed"), callback.events)
        // The last active mediation is reported by network name, not by provider id.
        assertEquals("Yandex", manager.getLastActiveMediation(AdType.Interstitial))
    }

    @Test
    fun lateFailureKeepsTheNetworkOfTheAgentLoadingNow() {
        val waterfall = waterfallOf(provider("A", "a", loadMode = 2), provider("B", "b", loadMode = 2))
        val first = waterfall.agents[0]!!
        // The first request times out and its wait ends, so the second provider takes the network
        onWorker {
            val later = System.currentTimeMillis() + 600_000L
            // The first call times the request out; the second, at a later time with true, moves
            // the agent to ErrorDone and frees the network for B.
            first.checkState(later, false)
            first.checkState(later * 2, true)
            waterfall.run()
        }
        val second = waterfall.agents[1]
        assertEquals(listOf(AgentStatus.ErrorDone, AgentStatus.Loading), statuses(waterfall))
        // agentsByNet maps a network name to the agent that holds that network now.
        assertSame(second, waterfall.agentsByNet["Yandex"])
        // The network reports the first request failed only now
        first.onAdFailedToLoad("No Fill")
        // Waits for any work queued on the worker, so the check sees what the late failure did.
        onWorker {}
        assertSame(second, waterfall.agentsByNet["Yandex"])
    }

    @Test
    fun manualModeLoadsOnlyOnRequest() {
        // The mode is set before initializing, so the manager starts in manual mode.
        CAS.getSettings().loadingMode = LoadingManagerMode.Manual.ordinal
        val manager = initializeWithOnly(activity, "Yandex", AdType.Interstitial.toFlag())
        await("enabled") { manager.isEnabled(AdType.Interstitial) }
        repeat(5) { await("idle") { true } }
        // There is no status for the provider yet because nothing was requested.
        assertNull(manager.getMediationStatus(AdType.Interstitial)[0])
        assertFalse(manager.isAdReady(AdType.Interstitial))

        // Only this explicit call starts a load.
        manager.loadInterstitial()
        await("loaded on request") { manager.isAdReady(AdType.Interstitial) }
    }
}
