/*
 * Supplies networks whose behaviour the tests control. FakeNetwork answers interstitial, rewarded
 * and app-open loads with a new FakeAd, and answers signal requests with a string built from its
 * log tag, e.g. "signals of Source41" for id 41. FakeAd fails unit "nofill" and otherwise succeeds
 * with itself as the loaded ad. When shown it only records itself in shown, so a test then plays
 * showed, impression, reward, click and dismiss through its listener. useTestNetworks resets the
 * global CASServices and ScreenAdBase state that each test depends on.
 */
package com.velvovik

import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import stubs.SettingsServer

/** A network of the tests: unit "nofill" does not fill; a shown ad waits for the test to play its events. */
class FakeNetwork(id: Int) : MediationAdapterBase(id) {
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = FakeAd()
    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = FakeAd()
    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = FakeAd()
    override fun collectSignals(request: MediationAdSignalRequest) = request.onSuccess("signals of $logTag")
}

class FakeAd : MediationAdBase(), MediationScreenAd, MediationAdLoaderWork {
    override fun loadAd(request: MediationAdUnitRequest) {
        // Any other unit id succeeds at once, on the thread that called loadAd.
        if (request.unitId == "nofill") request.onFailure(AdError.NO_FILL) else request.forScreenAd().onSuccess(this)
    }

    override fun showScreen(listener: MediationAdListener) {
        // Nothing is sent to the listener here; no show event happens until a test calls it.
        shown = this
    }

    companion object {
        /**
         * Static so tests can reach the ad the SDK showed; MediationTest clears it before each
         * show.
         */
        var shown: FakeAd? = null
    }
}

/** Points the mediation at [server] with the test networks 40 and 41, and no ad on screen or blocking the next. */
internal fun useTestNetworks(server: SettingsServer) {
    CASServices.settingsUrl = server.baseUrl
    // Registered anew for every test. Ids other than 40 and 41, such as 99, stay without an
    // adapter unless a test registers one, as one test does for id 0.
    CASServices.adapterLookup.register(FakeNetwork(40))
    CASServices.adapterLookup.register(FakeNetwork(41))
    CASServices.adShowRegistry.blockUntil = 0
    // Zero, so an impression from an earlier test does not count against the show interval.
    CASServices.impressionTracker.lastImpressionMillis = 0
    // Null, so an ad from an earlier test is not taken as still on screen.
    ScreenAdBase.current = null
}
