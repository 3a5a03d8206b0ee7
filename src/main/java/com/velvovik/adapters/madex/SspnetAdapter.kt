/*
 * Maps Sspnet's interstitial and rewarded requests to their loaders, each built from the request's
 * unit id. Other formats get the base class's handling.
 */
package com.velvovik.adapters.madex

import com.cleversolutions.ads.AdNetwork
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * The Sspnet network (source 21): interstitial and rewarded ads of the unit under the "id" key.
 */
internal class SspnetAdapter : MediationAdapterBase(AdNetwork.SSPNET) {
    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? =
        SspnetInterstitialAd(request.getUnitId())

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? =
        SspnetRewardedAd(request.getUnitId())
}
