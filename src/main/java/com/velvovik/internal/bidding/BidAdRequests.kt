/*
 * Gives the auction a sub-request of the right request type for each format. Its onSuccess hands
 * the network's bid on as the loaded result.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.BannerAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.sdk.AdFormat

/** A bid sub-request of a screen format: the network answers it with its bid. */
internal class ScreenBidRequest(format: AdFormat, casId: String) :
    ScreenAdRequest(format, casId), MediationAdBidRequest {
    override fun onSuccess(bid: MediationAdBid) {
        // The bid itself is passed as the loaded ad, with null as the first argument;
        // Auction.onAdLoadSuccess then expects that ad to be a MediationAdBid.
        onAdLoaded(null, bid)
    }
}

/** A bid sub-request of an ad view format. */
internal class BannerBidRequest(format: AdFormat, casId: String) :
    BannerAdRequest(format, casId), MediationAdBidRequest {
    override fun onSuccess(bid: MediationAdBid) {
        onAdLoaded(null, bid)
    }
}

/** A bid sub-request of native ads. */
internal class NativeBidRequest(casId: String) : NativeAdRequest(casId), MediationAdBidRequest {
    override fun onSuccess(bid: MediationAdBid) {
        onAdLoaded(null, bid)
    }
}

/** A bid sub-request of the format's request type. */
internal fun createBidRequest(format: AdFormat, casId: String): AdRequest = when {
    // Example: an ad view format gives BannerBidRequest, NATIVE gives NativeBidRequest, and any
    // other format falls to ScreenBidRequest. BaseBidRequest.putImpFields branches on the same two
    // checks.
    format.isAdView -> BannerBidRequest(format, casId)
    format == AdFormat.NATIVE -> NativeBidRequest(casId)
    else -> ScreenBidRequest(format, casId)
}
