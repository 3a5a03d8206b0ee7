/*
 * Checks that bidding sources compete with waterfall sources for a rewarded ad, and that each
 * bidder is told whether it won or lost. Bids come from BidManager and PAGAd, whose static markup
 * fields set them, and from an ExchangeServer answering OpenRTB requests. The notices each side
 * records are compared as text. Every load uses a fresh casId so SettingsServer serves only that
 * load's sources. In the expected prices a bid equals its source floor plus its markup: PAGAd at
 * floor 1.0 with markup 3.0 bids 4.0.
 */
package com.velvovik

import android.app.Activity
import android.preference.PreferenceManager
import com.bytedance.sdk.openadsdk.api.PAGAd
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.velvovik.internal.bidding.BannerBidRequest
import com.velvovik.internal.bidding.source.CasExchangeBidRequest
import com.velvovik.internal.consent.PreferencesCache
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.mediation.MediationAdData
import com.velvovik.internal.services.CASServices
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.ExchangeServer
import stubs.SettingsServer
import stubs.SettingsServer.Companion.source
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BiddingTest {
    private val server = SettingsServer()
    private val exchange = ExchangeServer().start()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = Collections.synchronizedList(mutableListOf<String>())
    private val callback = object : ScreenAdContentCallback() {
        // Records source id and unit, e.g. "loaded 24 pg1" for the pangle source, so a test sees
        // which bidder or waterfall source filled.
        override fun onAdLoaded(ad: AdContentInfo) { events += "loaded ${ad.sourceId} ${ad.sourceUnitId}" }
        override fun onAdFailedToLoad(format: AdFormat, error: AdError) { events += "load failed ${error.code}" }
        override fun onAdShowed(ad: AdContentInfo) { events += "shown" }
        override fun onAdDismissed(ad: AdContentInfo) { events += "dismissed" }
    }

    @Before
    fun setUp() {
        // Registers networks 40 and 41 and points settings at this test's server.
        useTestNetworks(server)
        PreferencesCache.preferencesRef = null
        // Markups go back to 1.0, so a bid is its floor + 1.0 unless a test sets otherwise; the
        // notice lists are static and are emptied for the same reason.
        BidManager.markup = 1.0
        PAGAd.markup = 1.0
        BidResponsed.notices.clear()
        PAGAd.notices.clear()
    }

    @After
    fun tearDown() {
        server.close()
        exchange.stop()
    }

    private fun waitFor(condition: () -> Boolean) = testing.waitFor(events, condition)

    /**
     * A bidding source: a settings entry for the id and floor with "bid" set to true; entries from
     * source() without it are waterfall sources.
     */
    private fun bidder(id: Int, floor: Double, vararg params: Pair<String, Any>) = source(id, floor, *params).put("bid", true)

    private fun mintegral(floor: Double) = bidder(AdNetwork.MINTEGRAL, floor, "reward_unit" to "m1", "reward_placement" to "p1")

    private fun pangle(floor: Double) = bidder(AdNetwork.PANGLE, floor, "reward_rtb" to "pg1")

    /** Loads a rewarded ad of these sources and waits for its result. */
    private fun load(vararg sources: JSONObject): CASRewarded {
        // A new casId per load, e.g. "bid0", "bid1", so no earlier setSources for the format is
        // served; next lives in the companion and is shared by all tests.
        val casId = "bid${next++}"
        server.setSources(casId, AdFormat.REWARDED.value, *sources)
        // Cleared before the load so the wait ends at this load's first event.
        events.clear()
        return CASRewarded(activity, casId).also {
            it.contentCallback = callback
            it.load(activity)
            waitFor { events.isNotEmpty() }
        }
    }

    @Test
    fun rewardedIsWonByTheHighestBidShownAndTheLosersAreNoticed() {
        PAGAd.markup = 3.0
        exchange.markup = 2.0
        // Pangle bids 1.0 + 3.0 = 4.0 and wins over the mintegral() bid of 1.0 + 1.0 = 2.0 and the
        // exchange's bid; the waterfall source at 0.5 is below all of them.
        val ad = load(
            mintegral(1.0), pangle(1.0), bidder(AdNetwork.DSP_EXCHANGE, 1.0, "reward_rtb" to "x0").put("endpoint", exchange.url),
            source(AdNetwork.PRADO, 0.5, "reward_id" to "pr")
        )
        var rewards = 0
        // The lambda is the reward listener; the test expects it to run once.
        ad.show(activity) { rewards++ }
        // Also waits for the loss notices, which may arrive after the dismissal.
        waitFor { "dismissed" in events && exchange.notices.isNotEmpty() && BidResponsed.notices.isNotEmpty() }
        assertEquals(listOf("loaded 24 pg1", "shown", "dismissed"), events)
        assertEquals(1, rewards)
        // The winning price 4.0 divided by 1000 gives this impression's revenue, 0.004.
        assertEquals(0.004, ad.contentInfo!!.revenue, 1e-9)
        assertEquals(listOf("win:pg1:4.0"), PAGAd.notices)
        // BidResponsed's loss notice carries its own bid with two decimals, 2.00, while PAGAd's
        // notices print one decimal, as in 4.0.
        assertEquals(listOf("loss:bidPriceNotHighest:m1:2.00"), BidResponsed.notices)
        // The exchange's loss notice carries the winning price 4.00 and loss code 102. The message
        // argument prints the notice if the match fails.
        assertTrue(exchange.notices.single(), exchange.notices.single().matches(Regex("/notice/loss\\?.*price=4.00&loss=102")))
    }

    @Test
    fun mintegralWinnerWithoutContentIsNoticedAndTheNextBidLoads() {
        // The mintegral() source now bids 1.0 + 2.0 = 3.00, above pangle's 2.0, so it wins first.
        BidManager.markup = 2.0
        // Source 40 is a waterfall source at 0.5, below both bids.
        load(mintegral(1.0), pangle(1.0), source(40, 0.5, "reward_id" to "w1"))
        assertEquals(listOf("loaded 24 pg1"), events)
        // The winner gets its win notice, then a second notice when it has no ad to show, and the
        // load moves on to the next bid.
        assertEquals(listOf("win:m1:3.00", "loss:bidWinButNotShow:m1:3.00"), BidResponsed.notices)
        // Pangle's bid of 1.0 + 1.0 = 2.0 then wins and loads pg1.
        assertEquals(listOf("win:pg1:2.0"), PAGAd.notices)
    }

    @Test
    fun exchangeBidLoadsItsMarkupThroughTheNamedAdapterAndBills() {
        // The bid is requested from the exchange endpoint, but the ad loads through the adapter
        // registered for id 41, so the event names 41 and unit x1.
        val ad = load(bidder(41, 1.0, "reward_rtb" to "x1").put("endpoint", exchange.url), source(40, 0.5, "reward_id" to "w1"))
        assertEquals(listOf("loaded 41 x1"), events)
        // The one request the exchange got; its single imp carries the source floor 1.0 and the
        // rewarded video fields.
        val imp = exchange.requests.single().getJSONArray("imp").getJSONObject(0)
        assertEquals(1.0, imp.getDouble("bidfloor"), 0.0)
        assertTrue(imp.getJSONObject("video").has("w"))
        assertEquals(1, imp.getJSONObject("ext").getJSONObject("prebid").getInt("is_rewarded_inventory"))
        assertTrue(ad.contentInfo!!.creativeId!!.startsWith("cx-"))
        // The exchange's price here is 2.00 (the notices below end with price=2.00), so the
        // revenue is 2.00 / 1000 = 0.002.
        assertEquals(0.002, ad.contentInfo!!.revenue, 1e-9)
        // Cleared so the wait below ends on this show's ad.
        FakeAd.shown = null
        ad.show(activity) {}
        waitFor { FakeAd.shown != null }
        // Plays the impression through the listener the SDK gave the ad; the second notice waits
        // for it.
        FakeAd.shown!!.let { it.listener!!.onAdImpression(it) }
        waitFor { exchange.notices.size == 2 }
        // Notice kinds in order: win first, then bill after the impression.
        assertEquals(listOf("win", "bill"), exchange.notices.map { it.substringAfter("/notice/").substringBefore('?') })
        assertTrue(exchange.notices.all { it.endsWith("price=2.00") })
    }

    @Test
    fun bidBelowItsFloorLosesToTheWaterfall() {
        // The negative markup puts pangle's bid at 2.0 - 0.5 = 1.5, under its own floor of 2.0.
        PAGAd.markup = -0.5
        // Source 41 is a bidder with no endpoint, which leaves waterfall source 40 at 1.0 to fill.
        load(pangle(2.0), bidder(41, 1.0, "reward_rtb" to "n1"), source(40, 1.0, "reward_id" to "w1"))
        assertEquals(listOf("loaded 40 w1"), events)
        // Pangle's loss notice carries the winner's price 1.0, code 100 and the winning source's
        // name.
        assertEquals(listOf("loss:pg1:1.0:100:source40"), PAGAd.notices)
    }

    @Test
    fun waterfallPricedAboveTheBidGoesFirstAndATieGoesToTheBid() {
        // The waterfall at 2.5 beats pangle's 1.0 + 1.0 = 2.0, so source 40 loads, and pangle gets
        // a loss notice with price 2.5 and code 102.
        load(pangle(1.0), source(40, 2.5, "reward_id" to "w1"))
        assertEquals(listOf("loaded 40 w1"), events)
        // The waterfall at 2.0 equals the bid of 2.0; the tie goes to the bid, which wins at 2.0.
        load(pangle(1.0), source(41, 2.0, "reward_id" to "w2"))
        assertEquals(listOf("loaded 24 pg1"), events)
        assertEquals(listOf("loss:pg1:2.5:102:source40", "win:pg1:2.0"), PAGAd.notices)
    }

    @Test
    fun openRtbRequestCarriesBannerSizesNativeRequestAndConsent() {
        // Sets up the SDK context that building a request body needs, without any load.
        CASServices.initContext(activity)
        // Consent string "tc1" is expected in user.ext.consent; with purpose consents "0", the
        // device is expected to carry lmt 1.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("IABTCF_TCString", "tc1").putString("IABTCF_PurposeConsents", "0").commit()
        val data = MediationAdData(AdNetwork.DSP_EXCHANGE, "Exchange", "x")
        fun body(request: AdRequest) = JSONObject(CasExchangeBidRequest(data, request, exchange.url).createBody())

        // An adaptive 400x100 request: the main size sent is 320x50, and both sizes go in the
        // format list, 320x50 first.
        val banner = BannerBidRequest(AdFormat.BANNER, "c").apply { setAdSize(AdSize(400, 100, isAdaptive = true)) }
        val json = body(banner)
        val size = json.getJSONArray("imp").getJSONObject(0).getJSONObject("banner")
        assertEquals("320x50", "${size.getInt("w")}x${size.getInt("h")}")
        assertEquals("""[{"w":320,"h":50},{"w":400,"h":100}]""", size.getJSONArray("format").toString())
        assertEquals("tc1", json.getJSONObject("user").getJSONObject("ext").getString("consent"))
        assertEquals(1, json.getJSONObject("device").getInt("lmt"))

        val native = body(NativeAdRequest("c")).getJSONArray("imp").getJSONObject(0).getJSONObject("native")
        // The native imp carries its own JSON request as a string, holding 10 asset entries.
        assertEquals(10, JSONObject(native.getString("request")).getJSONObject("native").getJSONArray("assets").length())
    }

    private companion object {
        /**
         * Shared by all instances, so casIds never repeat within a run.
         */
        var next = 0
    }
}
