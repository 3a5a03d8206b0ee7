/*
 * Adapts the SDK rewarded format to the mediation screen-ad contract with the same flow as the
 * interstitial adapter. loadAd stores the request and starts an SDK load. Load callbacks complete
 * or fail that request once, then clear it. Show, reward and close callbacks go to getListener().
 * The SDK rewarded listener is global, so each callback first checks that the payload placement
 * equals this unit id.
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
import sspnet.tech.core.RewardedListener
import sspnet.tech.core.SspnetCore
import sspnet.tech.unfiled.AdException

internal class SspnetRewardedAd(adUnit: String) : MediationAdBase(AdNetwork.SSPNET, adUnit), MediationScreenAd,
    MediationAdLoaderWork, RewardedListener {

    /**
     * Holds the request from the latest loadAd until the first matching load success or failure,
     * then becomes null. A repeated callback after that finds nothing to complete.
     */
    private var pendingRequest: MediationScreenAdRequest? = null

    override fun destroy() {
        super.destroy()
        // Ad type 3 is the rewarded format in SspnetCore.
        SspnetCore.destroyAd(3, getUnitId())
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        pendingRequest = request.forScreenAd()
        if (SspnetCore.canLoadAd(3, getUnitId())) {
            // The SDK listener is shared, so bind it to this ad before loading.
            SspnetCore.setRewardedListener(this)
            SspnetCore.loadAd(request.getContextService().getActivity(), 3, getUnitId())
        } else {
            // A refusal from canLoadAd is reported directly as a connection error with a fixed
            // message, without using SspnetAdErrors.
            request.onFailure(AdError(AdError.CODE_NO_CONNECTION, "Load rejected"))
        }
    }

    override fun onRewardedLoaded(payload: AdPayload) {
        // Ignores results raised for another unit, because every rewarded ad instance shares the
        // single SDK listener.
        if (payload.getPlacementName() != getUnitId()) return
        pendingRequest?.onSuccess(this)
        pendingRequest = null
    }

    override fun onRewardedLoadFail(payload: AdPayload, e: AdException?) {
        if (payload.getPlacementName() != getUnitId()) return
        pendingRequest?.let {
            // The SDK code is mapped by failRequest: for example, code 4 becomes NO_FILL and a
            // null exception becomes an internal error.
            SspnetAdErrors.failRequest(it, e)
        }
        pendingRequest = null
    }

    override fun showScreen(listener: MediationAdListener) {
        if (SspnetCore.isAdLoaded(3, getUnitId())) {
            // Bind the shared SDK listener to this ad again before showing.
            SspnetCore.setRewardedListener(this)
            // When requireUIContext returns null, showing stops here with no failure sent from
            // this method.
            SspnetCore.showAd(listener.requireUIContext(this) ?: return, 3, getUnitId())
        } else {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
        }
    }

    override fun onRewardedShown(payload: AdPayload) {
        if (payload.getPlacementName() != getUnitId()) return
        getListener()?.onAdShowed(this)
        // The SDK has no separate impression event: a shown ad counts as an impression.
        getListener()?.onAdImpression(this)
    }

    override fun onRewardedShowFailed(payload: AdPayload, e: AdException?) {
        if (payload.getPlacementName() != getUnitId()) return
        getListener()?.let {
            // failShow maps codes 2 to 4 to NO_CONNECTION and every other code to an internal
            // error that keeps the SDK description.
            SspnetAdErrors.failShow(it, this, e)
        }
    }

    override fun onUserRewarded(payload: AdPayload) {
        if (payload.getPlacementName() != getUnitId()) return
        // The reward is forwarded as its own event, separate from the close event below, and only
        // for this unit's placement.
        getListener()?.onUserEarnedReward(this)
    }

    override fun onRewardedClosed(payload: AdPayload) {
        if (payload.getPlacementName() != getUnitId()) return
        getListener()?.onAdDismissed(this)
    }

    override fun onRewardedVideoStarted(payload: AdPayload) {
    }

    override fun onRewardedVideoCompleted(payload: AdPayload) {
    }
}
