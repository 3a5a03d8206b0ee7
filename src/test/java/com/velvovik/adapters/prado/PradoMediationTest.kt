/*
 * Drives the Prado network through the mediation with two local servers: one serves Prado ads and
 * creative pages, the other serves the mediation settings. The PageWebView shadow keeps the last
 * web view made. page() takes that view, checks its URL and returns its KPBridge interface, whose
 * calls play the part of the creative's script. A rewarded ad goes through CASRewarded from load
 * to dismissal, and then a banner is loaded directly with AdLoadBuilder.
 */
package com.velvovik.adapters.prado

import android.app.Activity
import co.galvodex.PageWebView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.utils.TestUtils
import com.velvovik.internal.content.AdLoadBuilder
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PradoServer
import stubs.SettingsServer
import stubs.SettingsServer.Companion.source
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class PradoMediationTest {
    private val prado = PradoServer()
    private val settings = SettingsServer()
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Callbacks append to this list while waitFor reads it, so the list is synchronized.
     */
    private val events = Collections.synchronizedList(mutableListOf<String>())

    @Before
    fun setUp() {
        TestUtils.serverUrl = prado.url
        CASServices.settingsUrl = settings.baseUrl
        // Clears any web view left by an earlier test, so page() sees only new ones.
        PageWebView.last = null
        // Under Robolectric, binding to this advertising-id service action now fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
    }

    @After
    fun tearDown() {
        prado.close()
        settings.close()
        // Clears the Prado URL so that it does not outlive this test.
        TestUtils.serverUrl = null
    }

    private fun waitFor(condition: () -> Boolean) = testing.waitFor(events, condition)

    /** The creative page of the ad type, as its script would call the SDK. */
    private fun page(adType: String): HtmlViewWrapper.PageBridge {
        waitFor { PageWebView.last != null }
        val webView = shadowOf(PageWebView.last)
        // Cleared so that the next page() call waits for the next web view.
        PageWebView.last = null
        assertEquals("${prado.url}/creative/$adType.html", webView.lastLoadedUrl)
        return webView.getJavascriptInterface("KPBridge") as HtmlViewWrapper.PageBridge
    }

    @Test
    fun pradoServesRewardedAndBannerThroughTheMediation() {
        // Rewarded source for casId prado at 2.0, with unit pr and the publisher id and token that
        // the Prado server expects.
        settings.setSources(
            "prado", AdFormat.REWARDED.value,
            source(AdNetwork.PRADO, 2.0, "reward_id" to "pr", "publisher_id" to prado.publisherId, "token" to prado.token)
        )
        val rewarded = CASRewarded(activity, "prado")
        rewarded.contentCallback = object : ScreenAdContentCallback() {
            override fun onAdLoaded(ad: AdContentInfo) { events += "loaded ${ad.getSourceName()} ${ad.sourceUnitId}" }
            override fun onAdShowed(ad: AdContentInfo) { events += "shown" }
            override fun onAdDismissed(ad: AdContentInfo) { events += "dismissed" }
        }
        rewarded.onImpressionListener = com.velvovik.sdk.OnAdImpressionListener { events += "impression" }
        rewarded.load(activity)
        val page = page("rewarded")
        // The page's ready() call is what lets the rewarded load finish.
        page.ready()
        waitFor { rewarded.isLoaded }
        rewarded.show(activity) { events += "reward" }
        // Reward and close are sent only after the impression, which keeps the expected order.
        waitFor { "impression" in events }
        page.reward()
        page.close()
        waitFor { "dismissed" in events }
        assertEquals(listOf("loaded Prado pr", "shown", "impression", "reward", "dismissed"), events)

        events.clear()
        val callback = object : MediationAdLoadCallback {
            override val logTag = "Test"
            override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
                events += "banner ${ad.sourceId} ${ad.unitId}"
            }
            override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
                events += "banner failed ${error.code}"
            }
        }
        // The settings hold no banner source; the load names Prado and unit pb itself and shows
        // through a new banner page.
        AdLoadBuilder(AdFormat.BANNER, "prado").setSourceId(AdNetwork.PRADO).setUnitId("id", "pb")
            .buildAndLoadAd(activity, callback)
        page("banner").ready()
        waitFor { events.isNotEmpty() }
        assertEquals(listOf("banner 34 pb"), events)
    }
}
