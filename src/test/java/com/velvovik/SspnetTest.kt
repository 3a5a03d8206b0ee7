/*
 * Tests the Sspnet adapter in two ways: through CASRewarded with settings from a local
 * SettingsServer, and by calling SspnetRewardedAd, SspnetAdErrors and AdLoadBuilder directly. Both
 * the public callbacks and the recorder append to one events list. Each test compares the whole
 * list, so event order is part of what is checked. setUp resets static state left by an earlier
 * test: the current screen ad and the SspnetCore load error.
 */
package com.velvovik

import android.app.Activity
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.adapters.madex.SspnetAdErrors
import com.velvovik.adapters.madex.SspnetRewardedAd
import com.velvovik.internal.content.AdLoadBuilder
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import sspnet.tech.core.AdPayload
import sspnet.tech.core.SspnetCore
import sspnet.tech.unfiled.AdException
import stubs.SettingsServer
import stubs.SettingsServer.Companion.source

@RunWith(RobolectricTestRunner::class)
class SspnetTest {
    private val server = SettingsServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    /** Records what the mediation hears from an Sspnet ad or load. */
    private val recorder = object : MediationAdListener, MediationAdLoadCallback {
        override val logTag = "Test"
        override val contextService get() = CASServices.contextService
        override fun onAdShowed(ad: MediationAd) { events += "shown" }
        override fun onAdDismissed(ad: MediationAd) { events += "dismissed" }
        override fun onAdClicked(ad: MediationAd) {}
        override fun onAdImpression(ad: MediationAd) {}
        override fun onAdFailedToShow(ad: MediationAd, error: AdError) { events += "show failed ${error.code}" }
        override fun onUserEarnedReward(ad: MediationAd) { events += "reward" }
        // Screen ads that need an activity get the Robolectric one.
        override fun requireUIContext(ad: MediationAd) = activity
        override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) { events += "loaded" }
        override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) { events += "failed ${error.code}" }
    }

    @Before
    fun setUp() {
        CASServices.settingsUrl = server.baseUrl
        ScreenAdBase.current = null
        SspnetCore.loadErrorCode = null
    }

    @After
    fun tearDown() = server.close()

    /**
     * A time-out shows the events heard so far.
     */
    private fun waitFor(condition: () -> Boolean) = testing.waitFor(events, condition)

    /**
     * Every callback and impression lands in events; the loaded line carries the source id and the
     * unit id.
     */
    private fun rewarded(casId: String) = CASRewarded(activity, casId).also {
        it.contentCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(ad: AdContentInfo) { events += "loaded ${ad.sourceId} ${ad.sourceUnitId}" }
            override fun onAdShowed(ad: AdContentInfo) { events += "shown" }
            override fun onAdDismissed(ad: AdContentInfo) { events += "dismissed" }
        }
        it.onImpressionListener = OnAdImpressionListener { impression -> events += "impression ${impression.revenue}" }
    }

    @Test
    fun rewardedAndExtraFillInterstitialLoadAndShow() {
        // ssp2 has no rewarded source, only an interstitial one, so its rewarded ad must be filled
        // from the interstitial, and that second run has no reward event.
        server.setSources("ssp1", AdFormat.REWARDED.value, source(AdNetwork.SSPNET, 2.0, "reward_id" to "r1"))
        server.setSources("ssp2", AdFormat.REWARDED.value)
        server.setSources("ssp2", AdFormat.INTERSTITIAL.value, source(AdNetwork.SSPNET, 1.0, "inter_id" to "i1"))
        for (casId in listOf("ssp1", "ssp2")) {
            val ad = rewarded(casId)
            ad.load(activity)
            waitFor { ad.isLoaded }
            ad.show(activity) { events += "reward" }
            // Waits for dismissed to be the last event, so the next run starts only after the
            // first has closed.
            waitFor { events.last() == "dismissed" }
            events += "|"
        }
        // Revenue is the price divided by 1000: 2.0 gives 0.002 and 1.0 gives 0.001.
        assertEquals(
            listOf("loaded 21 r1", "shown", "impression 0.002", "reward", "dismissed", "|",
                "loaded 21 i1", "shown", "impression 0.001", "dismissed", "|"),
            events
        )
    }

    @Test
    fun eventsOfOtherPlacementsAreDropped() {
        // The ad belongs to placement r1. The four callbacks are sent first with r2 and then with
        // r1, and only the r1 calls may be heard.
        val ad = SspnetRewardedAd("r1")
        ad.setListener(recorder)
        for (placement in listOf("r2", "r1")) {
            val payload = AdPayload(placement)
            ad.onRewardedShown(payload)
            ad.onUserRewarded(payload)
            ad.onRewardedShowFailed(payload, null)
            ad.onRewardedClosed(payload)
        }
        // A show failure with a null error arrives as code 0.
        assertEquals(listOf("shown", "reward", "show failed 0", "dismissed"), events)
    }

    @Test
    fun sdkErrorsMapToAdErrors() {
        // The recorder returns CASServices.contextService, so the context is set up before any
        // load.
        CASServices.initContext(activity)
        for (code in listOf(2, 4, 7, 9)) {
            SspnetCore.loadErrorCode = code
            // Taking the size first makes the wait end on this round's load event, not on an
            // earlier one.
            val count = events.size
            AdLoadBuilder(AdFormat.INTERSTITIAL, "ssp3").setSourceId(AdNetwork.SSPNET).setUnitId("i$code")
                .buildAndLoadAd(activity, recorder)
            waitFor { events.size > count }
            SspnetAdErrors.failShow(recorder, SspnetRewardedAd("r1"), AdException(code, "e"))
        }
        // Each SDK code gives a load code and then a show code: 2 gives 2 and 2, 4 gives 3 and 2,
        // 7 gives 10 and 0, and 9 gives 0 and 0.
        assertEquals(
            listOf("failed 2", "show failed 2", "failed 3", "show failed 2", "failed 10", "show failed 0",
                "failed 0", "show failed 0"),
            events
        )
    }
}
