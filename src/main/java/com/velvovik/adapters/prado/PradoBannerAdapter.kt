/*
 * Wraps a Prado banner view as a mediation banner ad. Constructing the adapter creates the view
 * and starts loading it at once, with auto-show turned on. The pending request succeeds only when
 * the banner is shown, and it fails on a load or show error. After that first result, the request
 * reference is cleared, so later callbacks reach only the listener.
 */
package com.velvovik.adapters.prado

import android.app.Activity
import android.view.View

import co.galvodex.ads.banners.PradoBannerAdCallback
import co.galvodex.ads.banners.PradoBannerView
import co.galvodex.sdk.PradoError

import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest

class PradoBannerAdapter(
    request: MediationBannerAdRequest,
    activity: Activity
) : MediationAdBase(), MediationBannerAd, MediationAdLoader, PradoBannerAdCallback {

    private var adRequest: MediationBannerAdRequest? = request
    private val bannerView = PradoBannerView(activity).apply {
        setLayoutWithoutShowing()
        setBannerCallback(this@PradoBannerAdapter)
        setAutoShow(true)
        load()
    }

    override fun createView(
        request: MediationBannerAdRequest,
        listener: MediationAdListener
    ): View {
        // Returns the same view that was created during construction, whatever request is passed
        // in.
        return bannerView
    }

    override fun destroy() {
        super.destroy()
        bannerView.close()
    }

    override fun onAdClosed() {
    }

    override fun onAdFailedToLoad(error: PradoError) {
        adRequest?.onFailure(PradoErrorMapper.toAdError(error))
        adRequest = null
    }

    /**
     * A show failure both fails a request that is still pending and notifies the listener.
     */
    override fun onAdFailedToShow(error: PradoError) {
        val adError = PradoErrorMapper.toAdError(error)
        adRequest?.onFailure(adError)
        adRequest = null
        
        listener?.onAdFailedToShow(this, adError)
    }

    override fun onAdImpression() {
        listener?.onAdImpression(this)
    }

    override fun onAdLoaded() {
        // Unused for banners.
    }

    /**
     * Success is reported only on the first show, because a banner that is loaded but not yet
     * shown does not complete the request.
     */
    override fun onAdShown() {
        adRequest?.onSuccess(this)
        adRequest = null
    }

}
