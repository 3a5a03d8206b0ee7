/*
 * Loads Pangle interstitial, rewarded and app open ads for a placement. loadAd runs the base
 * class's loadAd and then PAGAd.loadAd with the unit id and the floor. createMediationAd wraps the
 * result as Content, and completeRequest hands it to the request's screen form. Content shows the
 * ad on the listener's UI context and forwards show, impression, click, dismiss and reward events.
 */
package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGAdInteractionListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationScreenAd

/**
 * Interstitial, rewarded and app open ads of a placement, loaded at the request's floor.
 */
internal class PangleScreenAd(placementId: String) : PangleBidAd(placementId) {

    override fun loadAd(request: MediationAdUnitRequest) {
        super.loadAd(request)
        // Passes this loader along with the unit id and the floor.
        PAGAd.loadAd(unitId, request.floor, this)
    }

    override fun createMediationAd(ad: PangleAd): MediationAd = Content(ad as PAGAd, unitId)

    override fun completeRequest(request: MediationAdUnitRequest, ad: MediationAd) {
        // The cast expects the Content made by createMediationAd, which is a MediationScreenAd.
        request.forScreenAd().onSuccess(ad as MediationScreenAd)
    }

    /** The loaded ad; it expires once shown. */
    private class Content(private val ad: PAGAd, unitId: String) :
        MediationAdBase(AdNetwork.PANGLE, unitId), MediationScreenAd, PAGAdInteractionListener {
        /**
         * Set by the first showScreen that finds an Activity.
         */
        private var shown = false

        /**
         * Once shown, the ad reports itself as expired, so it isn't shown again.
         */
        override fun isExpired(): Boolean = shown

        override fun showScreen(listener: MediationAdListener) {
            this.listener = listener
            val activity = listener.requireUIContext(this)
            // Without a UI context, the show fails with NOT_READY, and the ad is not marked as
            // shown.
            if (activity == null) {
                listener.onAdFailedToShow(this, AdError.NOT_READY)
                return
            }
            // Set before ad.show, so the ad counts as expired even if the network's show doesn't
            // follow.
            shown = true
            ad.show(activity, this)
        }

        override fun onAdShowed() {
            // The network's show is reported both as shown and as the impression.
            listener?.onAdShowed(this)
            listener?.onAdImpression(this)
        }

        override fun onAdClicked() {
            listener?.onAdClicked(this)
        }

        override fun onAdDismissed() {
            listener?.onAdDismissed(this)
        }

        override fun onUserEarnedReward() {
            // Forwarded for every format.
            listener?.onUserEarnedReward(this)
        }
    }
}
