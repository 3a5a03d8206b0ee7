/*
 * Adapts the SDK interstitial format to the mediation screen-ad contract. loadAd stores the
 * request and starts an SDK load. SDK callbacks then complete or fail that request, or forward
 * show events to getListener(). The SDK listener is set globally, so every callback first compares
 * the payload placement with this unit id and ignores events for other units. pendingRequest is
 * the only state this class keeps.
 */
package com.velvovik.adapters.madex

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import sspnet.tech.core.AdPayload
import sspnet.tech.core.InterstitialListener
import sspnet.tech.core.SspnetCore
import sspnet.tech.unfiled.AdException

internal class SspnetInterstitialAd(adUnit: String) : MediationAdBase(AdNetwork.SSPNET, adUnit),
    MediationScreenAd, MediationAdLoaderWork, InterstitialListener {

    /**
     * Set by loadAd and cleared by the first matching load success or failure. While it is null,
     * any later load callback has no request to complete and does nothing.
     */
    private var pendingRequest: MediationScreenAdRequest? = null

    override fun destroy() {
        super.destroy()
        // Ad type 1 is the interstitial format in SspnetCore.
        SspnetCore.destroyAd(1, getUnitId())
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        pendingRequest = request.forScreenAd()
        if (SspnetCore.canLoadAd(1, getUnitId())) {
            // The SDK listener is shared, so bind it to this ad before loading.
            SspnetCore.setInterstitialListener(this)
            SspnetCore.loadAd(request.getContextService().getActivity(), 1, getUnitId())
        } else {
            // A refusal from canLoadAd is reported directly as a connection error with a fixed
            // message, without going through SspnetAdErrors.
            request.onFailure(AdError(AdError.CODE_NO_CONNECTION, "Load rejected"))
        }
    }

    override fun onInterstitialLoaded(payload: AdPayload) {
        // Drops the event when it was raised for another unit that shares the global SDK listener.
        if (payload.getPlacementName() != getUnitId()) return
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    override fun onInterstitialLoadFail(payload: AdPayload, e: AdException?) {
        if (payload.getPlacementName() != getUnitId()) return
        pendingRequest?.let {
            SspnetAdErrors.failRequest(it, e)
        }
        pendingRequest = null
    }

    override fun showScreen(listener: MediationAdListener) {
        if (SspnetCore.isAdLoaded(1, getUnitId())) {
            // Bind the shared SDK listener to this ad again before showing.
            SspnetCore.setInterstitialListener(this)
            // When requireUIContext returns null, the method returns without calling showAd and
            // without reporting a failure from here.
            SspnetCore.showAd(listener.requireUIContext(this) ?: return, 1, getUnitId())
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun onInterstitialShown(payload: AdPayload) {
        if (payload.getPlacementName() != getUnitId()) return
        getListener()?.onAdShowed(this)
        // The SDK has no separate impression event: a shown ad counts as an impression.
        getListener()?.onAdImpression(this)
    }

    /**
     * Show failures go through failShow, so SDK code 4 here is reported as NO_CONNECTION.
     */
    override fun onInterstitialShowFailed(payload: AdPayload, e: AdException?) {
        if (payload.getPlacementName() != getUnitId()) return
        getListener()?.let {
            SspnetAdErrors.failShow(it, this, e)
        }
    }

    override fun onInterstitialClosed(payload: AdPayload) {
        if (payload.getPlacementName() != getUnitId()) return
        // The dismiss event reaches the listener only for this unit's placement.
        getListener()?.onAdDismissed(this)
    }
}
