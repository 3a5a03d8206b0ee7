/*
 * Routes each Mintegral request. A bid request of any format becomes a MintegralBidAd. Other
 * requests fall back to the base adapter, except native requests, which always get a
 * MintegralNativeLoader. The file also turns a network message into an AdError for the Mintegral
 * loaders.
 */
package com.velvovik.adapters.mintegral

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * The Mintegral network (source 23): a bid request of any format gets a [MintegralBidAd] of the
 * unit ("(field)_unit") and placement ("(field)_placement"); the content of a won bid loads
 * through the request type of its format, native ads through [MintegralNativeLoader].
 */
internal class MintegralAdapter : MediationAdapterBase(AdNetwork.MINTEGRAL) {
    /**
     * bid returns null for a request that isn't a bid, so the Elvis operator falls back to the
     * base class.
     */
    override fun loadAd(request: MediationBannerAdRequest) = bid(request) ?: super.loadAd(request)

    override fun loadAd(request: MediationInterstitialAdRequest) = bid(request) ?: super.loadAd(request)

    override fun loadAd(request: MediationRewardedAdRequest) = bid(request) ?: super.loadAd(request)

    override fun loadAd(request: MediationAppOpenAdRequest) = bid(request) ?: super.loadAd(request)

    /** A native ad that is no bid (or a won bid's content) loads through the native handlers. */
    override fun loadAd(request: MediationNativeAdRequest) = bid(request) ?: MintegralNativeLoader()

    private fun bid(request: MediationAdUnitRequest): MediationAdLoader? =
        if (request is MediationAdBidRequest) {
            // The placement is the request's "placement" unit id, and the format and unit id come
            // from the bid request.
            MintegralBidAd(request.format, request.unitId, request.getUnitId("placement", false, false))
        } else null
}

/** An error of the network's message. */
internal fun String?.toAdError() = AdError(AdError.CODE_INTERNAL_ERROR, this)
