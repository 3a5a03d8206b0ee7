/*
 * Loads a Pangle banner for a placement and wraps the result as a mediation banner. loadAd runs
 * the base class's loadAd first and then PAGAd.loadAd with the unit id and the request's floor.
 * createMediationAd turns the loaded ad into Content, and completeRequest hands that content to
 * the request's banner form. Content is also the ad's interaction listener and forwards
 * impressions and clicks.
 */
package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.cleversolutions.ads.AdNetwork
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest

/**
 * Banner and medium rectangle ads of a placement, loaded at the request's floor.
 */
internal class PangleBannerAd(placementId: String) : PangleBidAd(placementId) {

    override fun loadAd(request: MediationAdUnitRequest) {
        // The base class's loadAd runs before the network load starts.
        super.loadAd(request)
        // Passes this loader along with the unit id and the floor.
        PAGAd.loadAd(unitId, request.floor, this)
    }

    override fun createMediationAd(ad: PangleAd): MediationAd = Content(ad as PAGAd, unitId)

    override fun completeRequest(request: MediationAdUnitRequest, ad: MediationAd) {
        // The cast expects the Content made by createMediationAd, which is a MediationBannerAd.
        request.forBannerAd().onSuccess(ad as MediationBannerAd)
    }

    /** The loaded ad; its view reports the impression once attached. */
    private class Content(private val ad: PAGAd, unitId: String) :
        MediationAdBase(AdNetwork.PANGLE, unitId), MediationBannerAd, PAGAdInteractionListener {

        override fun createView(request: MediationBannerAdRequest, listener: MediationAdListener): View {
            // Stored before the view is built, so the interaction callbacks have a listener.
            this.listener = listener
            // Uses the application context when there is no UI context, and gives this Content as
            // the interaction listener.
            return ad.getBannerView(listener.requireUIContext(this) ?: request.contextService.application, this)
        }

        override fun onAdShowed() {
            // The network's show of the banner view counts as the impression.
            listener?.onAdImpression(this)
        }

        override fun onAdClicked() {
            listener?.onAdClicked(this)
        }

        override fun onAdDismissed() {
        }
    }
}
