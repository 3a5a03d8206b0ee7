/*
 * Drives CASAppOpen and CASRewarded through the mediation against a SettingsServer whose sources
 * use FakeNetwork ids 40 and 41. Each test uses its own casId, records callbacks as text in
 * events, and compares them in order at the end. showFake waits until the SDK hands a FakeAd to
 * the network. The test then plays that ad's events through its listener, as a network would.
 * Further tests cover AdLoadBuilder's direct loads and signal collection, and CASHandler's
 * scheduling.
 */
package com.velvovik

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.cleversolutions.ads.AdError
import com.velvovik.internal.services.CASServices
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.velvovik.internal.content.AdLoadBuilder
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import org.json.JSONObject
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SettingsServer
import stubs.SettingsServer.Companion.source
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediationTest {
    private val server = SettingsServer()
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity get() = controller.get()
    /**
     * Gives app0, app1 and so on: next is in the companion, so each test instance gets a casId no
     * other test has set sources for.
     */
    private val casId = "app${next++}"
    private val events = mutableListOf<String>()
    private val callback = object : ScreenAdContentCallback() {
        // Records the unit that filled, e.g. "loaded ao1".
        override fun onAdLoaded(ad: AdContentInfo) { events += "loaded ${ad.sourceUnitId}" }
        override fun onAdFailedToLoad(format: AdFormat, error: AdError) { events += "load failed ${error.code}" }
        override fun onAdShowed(ad: AdContentInfo) { events += "shown" }
        override fun onAdFailedToShow(format: AdFormat, error: AdError) { events += "show failed ${error.code}" }
        override fun onAdClicked(ad: AdContentInfo) { events += "clicked" }
        override fun onAdDismissed(ad: AdContentInfo) { events += "dismissed" }
    }

    @Before
    fun setUp() {
        useTestNetworks(server)
        // Cleared so no test sees an ad shown by the one before.
        FakeAd.shown = null
    }

    @After
    fun tearDown() = server.close()

    private fun waitFor(condition: () -> Boolean) = testing.waitFor(events, condition)

    private fun appOpen() = CASAppOpen(activity, casId).also { it.contentCallback = callback }

    private fun rewarded() = CASRewarded(activity, casId).also { it.contentCallback = callback }

    /** Shows the ad and returns it as the network holds it. */
    private fun showFake(show: () -> Unit): FakeAd {
        // Cleared first so the wait ends only on this show's FakeAd.
        FakeAd.shown = null
        show()
        waitFor { FakeAd.shown != null }
        return FakeAd.shown!!
    }

    @Test
    fun appOpenLoadsShowsAndLoadsAgain() {
        // One app-open source: FakeNetwork 40 at floor 1.5 with unit ao1.
        server.setSources(casId, AdFormat.APP_OPEN.value, source(40, 1.5, "appopen_id" to "ao1"))
        val ad = appOpen()
        // There is no load call: switching autoload on starts the first load, and the dismissal
        // below starts another.
        ad.isAutoloadEnabled = true
        waitFor { ad.isLoaded }
        val shown = showFake { ad.show(activity) }
        // Showed and dismissed are played as the network would report them; the SDK passes them on
        // as "shown" and "dismissed".
        shown.listener!!.onAdShowed(shown)
        shown.listener!!.onAdDismissed(shown)
        // Four events: the second "loaded ao1" comes from the reload after the dismissal.
        waitFor { events.size == 4 }
        assertEquals(listOf("loaded ao1", "shown", "dismissed", "loaded ao1"), events)
    }

    @Test
    fun appOpenShowsItselfWhenTheAppReturns() {
        server.setSources(casId, AdFormat.APP_OPEN.value, source(40, 1.5, "appopen_id" to "ao1"))
        val ad = appOpen()
        // With autoshow on, the loaded ad is shown when the app comes back to the foreground.
        ad.isAutoshowEnabled = true
        ad.load(activity)
        waitFor { ad.isLoaded }
        // Going to the background shows nothing.
        controller.pause().stop()
        assertNull(FakeAd.shown)
        // Restart and resume bring the app back; showFake returns only once the ad reaches the
        // network.
        showFake { controller.restart().resume() }
    }

    @Test
    fun appOpenWithoutSlotLoadsTheDirectUnit() {
        // An adapter for source id 0, which the direct unit is loaded through.
        CASServices.adapterLookup.register(FakeNetwork(0))
        // No sources are set for the format, only a "unitId" value, and the load goes to that
        // unit.
        server.setValues(casId, "unitId", "direct/unit")
        appOpen().load(activity)
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded direct/unit"), events)
    }

    @Test
    fun rewardedPaysEachEventOnceAndKeepsRevenue() {
        // The test seeds this preferences file with 5 impressions and 1_000_000 revenue. The total
        // below reads that as 1.0, so revenue is stored in millionths.
        val prefs = activity.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        prefs.edit().putInt("prefs_impression_depth", 5).putLong("prefs_impression_revenue", 1_000_000).commit()
        server.setSources(casId, AdFormat.REWARDED.value, source(40, 2.0, "reward_id" to "r1"))
        val ad = rewarded()
        val impressions = mutableListOf<AdContentInfo>()
        ad.onImpressionListener = OnAdImpressionListener { impressions += it }
        ad.load(activity)
        waitFor { ad.isLoaded }
        val rewards = mutableListOf<AdContentInfo>()
        val shown = showFake { ad.show(activity) { rewards += it } }
        val listener = shown.listener!!
        // Every event is played twice. The SDK passes showed, impression and reward on once, but
        // passes on each click.
        repeat(2) {
            listener.onAdShowed(shown)
            listener.onAdImpression(shown)
            listener.onUserEarnedReward(shown)
            listener.onAdClicked(shown)
        }
        // Depth 5 becomes 6, so one impression is counted.
        waitFor { rewards.isNotEmpty() && prefs.getInt("prefs_impression_depth", 0) == 6 }
        assertEquals(listOf("loaded r1", "shown", "clicked", "clicked"), events)
        assertEquals(1, impressions.size)
        assertEquals(1, rewards.size)
        val info = impressions[0]
        // Precision 2 is floor: the revenue is the source floor 2.0 / 1000 = 0.002.
        assertEquals(2, info.revenuePrecision)
        assertEquals(0.002, info.revenue, 1e-9)
        // Total: the seeded 1.0 + 0.002 = 1.002, stored as 1_002_000.
        assertEquals(1.002, info.getRevenueTotal(), 1e-9)
        assertEquals(1_002_000L, prefs.getLong("prefs_impression_revenue", 0))
    }

    @Test
    fun waterfallSkipsSourcesWithoutAdapterOrFill() {
        // Source 99 has no adapter and source 40's unit "nofill" fails, so source 41, with the
        // lowest floor, fills.
        server.setSources(
            casId, AdFormat.REWARDED.value, source(99, 3.0, "reward_id" to "r0"),
            source(40, 2.0, "reward_id" to "nofill"), source(41, 1.0, "reward_id" to "r2")
        )
        val ad = rewarded()
        ad.load(activity)
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("loaded r2"), events)
        assertEquals(41, ad.contentInfo!!.sourceId)
    }

    @Test
    fun loadFailsWhileTheSettingsFailAndFetchesThemAgain() {
        // While failing is set, settings cannot be fetched, and the load fails with
        // CODE_NOT_INITIALIZED.
        server.failing = true
        server.setSources(casId, AdFormat.REWARDED.value, source(40, 2.0, "reward_id" to "r1"))
        val ad = rewarded()
        ad.load(activity)
        waitFor { events.isNotEmpty() }
        server.failing = false
        // The same ad loads once the server answers, so a failed settings fetch is tried again by
        // the next load.
        ad.load(activity)
        waitFor { events.size == 2 }
        assertEquals(listOf("load failed ${AdError.CODE_NOT_INITIALIZED}", "loaded r1"), events)
    }

    @Test
    fun rewardedWithoutFillTakesAnInterstitialOnlyWhenAllowed() {
        server.setSources(casId, AdFormat.REWARDED.value, source(40, 2.0, "reward_id" to "nofill"))
        // Rewarded has only a no-fill source, while an interstitial source exists for the same
        // casId.
        server.setSources(casId, AdFormat.INTERSTITIAL.value, source(41, 1.0, "inter_id" to "i1"))
        val ad = rewarded()
        // Off: the rewarded load fails with CODE_NO_FILL.
        ad.isExtraFillInterstitialAdEnabled = false
        ad.load(activity)
        waitFor { events.size == 1 }
        // On: the same load fills with the interstitial unit i1.
        ad.isExtraFillInterstitialAdEnabled = true
        ad.load(activity)
        waitFor { events.size == 2 }
        assertEquals(listOf("load failed ${AdError.CODE_NO_FILL}", "loaded i1"), events)
    }

    @Test
    fun showIsRefusedOfflinePausedOverAnotherAdAndWithinTheInterval() {
        // An interval of 60 between impressions, which only the last refusal below depends on.
        server.setValues(casId, "values", JSONObject().put("interval", 60))
        server.setSources(casId, AdFormat.REWARDED.value, source(40, 2.0, "reward_id" to "r1"))
        server.setSources(casId, AdFormat.APP_OPEN.value, source(41, 1.0, "appopen_id" to "a1"))
        val reward = rewarded()
        val appOpen = appOpen()
        reward.load(activity)
        appOpen.load(activity)
        waitFor { reward.isLoaded && appOpen.isLoaded }
        // The load events are dropped; only show results count from here.
        events.clear()

        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val network = activity.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        // With no active network, the show is refused with CODE_NO_CONNECTION; the network is put
        // back right after.
        connectivity.setActiveNetworkInfo(null)
        appOpen.show(activity)
        connectivity.setActiveNetworkInfo(network)

        // With the activity paused, the show is refused with CODE_APP_IS_PAUSED.
        controller.pause()
        appOpen.show(activity)
        controller.resume()

        // No showed event is played for this ad, so events gets no "shown".
        val shown = showFake { reward.show(activity) {} }
        // With the rewarded ad on screen, this show is refused with CODE_ALREADY_DISPLAYED.
        appOpen.show(activity)

        // The impression sets lastImpressionMillis, which the wait below checks along with the
        // dismissal.
        shown.listener!!.onAdImpression(shown)
        shown.listener!!.onAdDismissed(shown)
        waitFor { "dismissed" in events && CASServices.impressionTracker.lastImpressionMillis > 0 }
        // Within 60 of that impression, the show is refused with CODE_INTERVAL_NOT_YET_PASSED.
        appOpen.show(activity)
        assertEquals(
            listOf("show failed ${AdError.CODE_NO_CONNECTION}", "show failed ${AdError.CODE_APP_IS_PAUSED}",
                "show failed ${AdError.CODE_ALREADY_DISPLAYED}", "dismissed", "show failed ${AdError.CODE_INTERVAL_NOT_YET_PASSED}"),
            events
        )
    }

    @Test
    fun loadBuilderLoadsSubRequestsAndCollectsSignals() {
        val results = Collections.synchronizedList(mutableListOf<String>())
        // One object takes both load results and signal results.
        val callback = object : MediationAdLoadCallback, MediationAdSignalCallback {
            override val logTag = "Test"
            override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
                results += "ad ${ad.sourceId} ${ad.unitId}"
            }
            override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
                results += "failed ${error.code}"
            }
            override fun onSignalAdSuccess(signals: String) { results += signals }
            override fun onSignalAdFailure(error: AdError) { results += "no signals ${error.code}" }
        }
        // Loads unit u1 on source 40 directly, with no sources set for this casId.
        AdLoadBuilder(AdFormat.INTERSTITIAL, casId).setSourceId(40).setUnitId("id", "u1")
            .buildAndLoadAd(activity, callback)
        // Source 41 answers with "signals of Source41"; source 99 below has no adapter and fails
        // with CODE_NOT_INITIALIZED.
        AdLoadBuilder(AdFormat.INTERSTITIAL, casId).setSourceId(41).buildAndCollectSignals(callback)
        AdLoadBuilder(AdFormat.INTERSTITIAL, casId).setSourceId(99).buildAndCollectSignals(callback)
        waitFor { results.size == 3 }
        // Compared as a set, since the three results may arrive in any order.
        assertEquals(setOf("ad 40 u1", "signals of Source41", "no signals ${AdError.CODE_NOT_INITIALIZED}"), results.toSet())
    }

    @Test
    fun handlerRunsPostedDelayedAndRepeatingJobs() {
        val runs = Collections.synchronizedList(mutableListOf<String>())
        // On the worker thread, isMainThread is false.
        CASHandler.post { runs += "worker ${CASHandler.isMainThread()}" }
        // Called from the test's main thread, this may run at once; either way it logs "main
        // true".
        CASHandler.main { runs += "main ${CASHandler.isMainThread()}" }
        CASHandler.postIO { runs += "io" }
        // Expected to run exactly once, as the sorted list shows.
        CASHandler.post(100) { runs += "delayed" }
        // 100 is at least 50, so a CASJob comes back and the !! holds; cancelling it at once means
        // "cancelled" never appears.
        CASHandler.main(100) { runs += "cancelled" }!!.cancelJob()
        // Posted as a CASJob with a 60 ms delay, it runs repeatedly until its third run cancels
        // it.
        CASHandler.post(60, object : CASJob() {
            var count = 0
            override fun run() {
                runs += "repeat"
                if (++count == 3) cancelJob()
            }
        })
        waitFor { runs.count { it == "repeat" } == 3 && "delayed" in runs }
        // Advances the main looper by 300 ms so its queued jobs run, past the 100 ms at which the
        // cancelled job would have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // A short pause in which a fourth repeat would still land in runs.
        Thread.sleep(50)
        // Sorted because jobs on three threads finish in no fixed order.
        assertEquals(
            listOf("delayed", "io", "main true", "repeat", "repeat", "repeat", "worker false"),
            runs.sorted()
        )
    }

    private companion object {
        /**
         * Static, so casIds stay distinct across test instances.
         */
        var next = 0
    }
}
