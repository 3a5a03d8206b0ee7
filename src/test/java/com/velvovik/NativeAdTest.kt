/*
 * Robolectric tests of CASNativeLoader against one Mintegral native source served by a local
 * SettingsServer. Each test loads through the loader and polls until its callback has filled ads
 * or errors. Static switches on Mintegral classes force image or load failures, and tearDown
 * clears them so they do not reach the next test.
 */
package com.velvovik

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBNativeHandler
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.nativead.CASNativeLoader
import com.velvovik.sdk.nativead.NativeAdAssetViews
import com.velvovik.sdk.nativead.NativeAdContentCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SettingsServer
import stubs.SettingsServer.Companion.source

@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val server = SettingsServer()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit makes one instance per test, so the shared counter gives each test its own id
     * (native0, native1 and so on), and nothing CASServices keeps per id is shared between tests.
     */
    private val casId = "native${next++}"
    private val ads = mutableListOf<MediationNativeAdContent>()
    private val errors = mutableListOf<AdError>()
    private val loader = CASNativeLoader(activity, casId, object : NativeAdContentCallback() {
        override fun onNativeAdLoaded(ad: MediationNativeAdContent, adInfo: AdContentInfo) { ads += ad }
        override fun onNativeAdFailedToLoad(error: AdError) { errors += error }
    })

    @Before
    fun setUp() {
        // Set before any load so that settings come from the local server: one Mintegral source at
        // 1.0, with unit u1 and placement p1.
        CASServices.settingsUrl = server.baseUrl
        server.setSources(
            casId, AdFormat.NATIVE.value,
            source(AdNetwork.MINTEGRAL, 1.0, "native_unit" to "u1", "native_placement" to "p1")
        )
    }

    @After
    fun tearDown() {
        server.close()
        Campaign.imageError = null
        MBNativeHandler.loadError = null
    }

    private fun waitFor(condition: () -> Boolean) = testing.waitFor("$ads $errors", condition)

    @Test
    fun loadsMintegralAdsAndTracksTheRenderedOne() {
        val impressions = mutableListOf<AdContentInfo>()
        loader.onImpressionListener = OnAdImpressionListener { impressions += it }
        loader.isStartVideoMuted = true
        loader.load(2)
        // Waits for the whole batch rather than the first ad, so the size check counts both ads.
        waitFor { !loader.isLoading }
        assertEquals(2, ads.size)
        val ad = ads[0]
        assertEquals(listOf("App u1", "Native ad of unit u1", "Install"), listOf(ad.headline, ad.body, ad.callToAction))
        assertNotNull(ad.icon)
        assertNotNull(ad.mediaImage)
        // soundOn turns false only through setVideoSoundOnOff(false), so this proves that
        // isStartVideoMuted reached the media view.
        assertFalse((ad.createMediaContentView(activity) as MBMediaView).soundOn)

        val assets = NativeAdAssetViews().apply {
            headlineView = TextView(activity)
            callToActionView = Button(activity)
        }
        val adView = FrameLayout(activity)
        ad.renderInView(adView, FrameLayout(activity), assets)
        // These are two clicks on two different asset views, yet the listener count read at index
        // 4 must still be 1.
        assets.callToActionView!!.performClick()
        assets.headlineView!!.performClick()
        waitFor { impressions.isNotEmpty() }
        assertEquals(23, impressions[0].sourceId)
        assertEquals(1, CASServices.findMainAdapter(casId)!!.listener.counts[4])
        ad.detachFromView()
        assertFalse(assets.callToActionView!!.hasOnClickListeners())
    }

    @Test
    fun imageErrorStillLoadsButNoFillFails() {
        Campaign.imageError = "broken"
        loader.load()
        waitFor { ads.isNotEmpty() }
        assertEquals("App u1", ads[0].headline)
        assertNull(ads[0].icon)

        // imageError stays set, and now the load itself fails. Asking for two ads must give one
        // CODE_NO_FILL error, not one per ad, and must add no ads.
        MBNativeHandler.loadError = "no ads"
        loader.load(2)
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf(AdError.CODE_NO_FILL), errors.map { it.code })
        assertFalse(loader.isLoading)
        assertEquals(1, ads.size)
    }

    @Test
    fun wonMintegralBidLoadsItsNativeContent() {
        // notices is static and shared across tests, so it is emptied first.
        BidResponsed.notices.clear()
        server.setSources(
            casId, AdFormat.NATIVE.value,
            source(AdNetwork.MINTEGRAL, 1.0, "native_unit" to "u1", "native_placement" to "p1").put("bid", true)
        )
        loader.load()
        waitFor { ads.isNotEmpty() }
        assertEquals("App u1", ads[0].headline)
        // BidManager prices a bid at the floor plus markup (1.0 by default) and makes the token
        // <unit>:<price>. So this notice says that unit u1 won at 2.00, from a floor of 1.00.
        assertEquals(listOf("win:u1:2.00"), BidResponsed.notices)
    }

    private companion object {
        var next = 0
    }
}
