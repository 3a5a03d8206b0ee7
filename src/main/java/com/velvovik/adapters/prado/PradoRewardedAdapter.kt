/*
 * Adapts a Prado rewarded ad to a mediation screen ad. onAdLoaded keeps the ad and completes the
 * pending request. A load failure fails the request through PradoErrorMapper. Either result clears
 * the request, so it completes at most once. While the ad shows, its events are forwarded to the
 * inherited listener, and onRewardReceived becomes onUserEarnedReward.
 */
package com.velvovik.adapters.prado

import android.app.Activity

import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAd
import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAdCallback
import co.galvodex.sdk.PradoError

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError

class PradoRewardedAdapter(
    request: MediationRewardedAdRequest,
    activity: Activity
) : MediationAdBase(), MediationScreenAd, MediationAdLoader, PradoRewardedAdCallback {

    private var adRequest: MediationScreenAdRequest? = request
    private var rewardedAd: PradoRewardedAd? = null

    override fun destroy() {
        super.destroy()
        rewardedAd?.destroy()
        rewardedAd = null
    }

    override fun isExpired(): Boolean {
        // Counts as expired until an ad has loaded, and again whenever the SDK reports that the ad
        // is no longer loaded.
        return super.isExpired() || !(rewardedAd?.isLoaded ?: false)
    }

    override fun onAdClosed(ad: PradoRewardedAd) {
        listener?.onAdDismissed(this)
    }

    override fun onAdFailedToLoad(error: PradoError) {
        adRequest?.onFailure(PradoErrorMapper.toAdError(error))
        adRequest = null
    }

    override fun onAdFailedToShow(ad: PradoRewardedAd, error: PradoError) {
        listener?.onAdFailedToShow(this, PradoErrorMapper.toAdError(error))
    }

    override fun onAdImpression(ad: PradoRewardedAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdLoaded(ad: PradoRewardedAd) {
        rewardedAd = ad
        adRequest?.onSuccess(this)
        adRequest = null
    }

    override fun onAdShown(ad: PradoRewardedAd) {
        listener?.onAdShowed(this)
    }

    override fun onRewardReceived(ad: PradoRewardedAd) {
        // The reward is forwarded only if a listener is set when the SDK callback arrives.
        listener?.onUserEarnedReward(this)
    }

    /**
     * Refuses to show with NOT_READY if no ad is held or the held ad is no longer loaded, and
     * reports the refusal to the listener that was passed in.
     */
    override fun showScreen(listener: MediationAdListener) {
        val ad = rewardedAd ?: run {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        if (!ad.isLoaded) {
            listener.onAdFailedToShow(this, AdError.NOT_READY)
            return
        }
        ad.show()
    }

}
