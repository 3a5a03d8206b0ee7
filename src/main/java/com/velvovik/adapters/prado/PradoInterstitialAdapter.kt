/*
 * Adapts a Prado interstitial to a mediation screen ad. onAdLoaded keeps the ad and completes the
 * pending request. A load failure fails the request through PradoErrorMapper. Either result clears
 * the request, so it completes at most once. Show-time events are forwarded to the listener
 * property inherited from the base class.
 */
package com.velvovik.adapters.prado

import android.app.Activity

import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAd
import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAdCallback
import co.galvodex.sdk.PradoError

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.cleversolutions.ads.AdError

class PradoInterstitialAdapter(
    request: MediationInterstitialAdRequest,
    activity: Activity
) : MediationAdBase(), MediationScreenAd, MediationAdLoader, PradoInterstitialAdCallback {

    private var adRequest: MediationInterstitialAdRequest? = request
    private var interstitialAd: PradoInterstitialAd? = null

    override fun destroy() {
        super.destroy()
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun isExpired(): Boolean {
        // Counts as expired until an ad has loaded, and again whenever the SDK reports that the ad
        // is no longer loaded.
        return super.isExpired() || !(interstitialAd?.isLoaded ?: false)
    }

    override fun onAdClosed(ad: PradoInterstitialAd) {
        listener?.onAdDismissed(this)
    }

    override fun onAdFailedToLoad(error: PradoError) {
        adRequest?.onFailure(PradoErrorMapper.toAdError(error))
        adRequest = null
    }

    override fun onAdFailedToShow(ad: PradoInterstitialAd, error: PradoError) {
        listener?.onAdFailedToShow(this, PradoErrorMapper.toAdError(error))
    }

    override fun onAdImpression(ad: PradoInterstitialAd) {
        listener?.onAdImpression(this)
    }

    override fun onAdLoaded(ad: PradoInterstitialAd) {
        interstitialAd = ad
        adRequest?.onSuccess(this)
        adRequest = null
    }

    override fun onAdShown(ad: PradoInterstitialAd) {
        listener?.onAdShowed(this)
    }

    /**
     * Refuses to show with NOT_READY if no ad is held or the held ad is no longer loaded, and
     * reports the refusal to the listener that was passed in.
     */
    override fun showScreen(listener: MediationAdListener) {
        val ad = interstitialAd ?: run {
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
