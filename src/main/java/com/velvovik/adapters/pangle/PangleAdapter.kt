/*
 * Maps Pangle requests to loaders, each with the request's unit id as the placement. Banners go to
 * PangleBannerAd. Interstitial, rewarded and app open requests share PangleScreenAd, which
 * completes each request through its screen form.
 */
package com.velvovik.adapters.pangle

import com.cleversolutions.ads.AdNetwork
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * The Pangle network (source 24): the placement id is the request's unit id; the same ad serves
 * bid and non-bid requests.
 */
internal class PangleAdapter : MediationAdapterBase(AdNetwork.PANGLE) {
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = PangleBannerAd(request.unitId)

    /**
     * Interstitial, rewarded and app open requests all build the same loader type.
     */
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = PangleScreenAd(request.unitId)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = PangleScreenAd(request.unitId)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader = PangleScreenAd(request.unitId)
}
