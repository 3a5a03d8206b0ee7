/*
 * Shared base for Pangle ads that can join a bid or load directly at a floor price. loadAd stores
 * the request and configures Pangle, and the result then arrives through onAdLoaded or onError.
 * handleLoadedAd prices the ad and wraps it through the subclass's createMediationAd. A bid
 * request gets this object back and waits for loadAdContent or noticeLoss. A plain request is
 * completed straight away through completeRequest.
 */
package com.velvovik.adapters.pangle

import android.util.Log

import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

import java.util.Locale

internal abstract class PangleBidAd(
    placementId: String
) : MediationAdBase(AdNetwork.PANGLE, placementId), MediationAdLoaderWork, PAGLoadListener, MediationAdBid {

    private var pendingRequest: MediationAdUnitRequest? = null

    private var bidToken: String? = null
    /**
     * Set only when the loaded ad implements PAGClientBidding, and otherwise null, in which case
     * win and loss reports cannot be sent.
     */
    private var bidClient: PAGClientBidding? = null
    private var bidAd: MediationAd? = null

    override fun destroy() {
        super.destroy()
        // With both fields cleared, isExpired returns true and loadAdContent fails.
        bidClient = null
        bidAd = null
    }

    final override fun getBidResponse(): String? {
        return bidToken
    }

    final override fun isExpired(): Boolean {
        // A missing wrapped ad also counts as expired.
        return super.isExpired() || bidAd?.isExpired ?: true
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        pendingRequest = request
        PangleUtils.configure(request)
    }

    final override fun loadAdContent(
        request: MediationMutableAdUnitRequest,
        bidPrice: Double,
        secondBidPrice: Int
    ) {
        val bidClient = bidClient
        if (bidClient == null) {
            request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Bid client is null"))
            return
        }
        val bidAd = bidAd
        if (bidAd == null) {
            request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Bid Ad is null"))
            return
        }
        // Reports the winning price before the subclass completes the request with the wrapped ad.
        bidClient.win(bidPrice)
        completeRequest(request, bidAd)
    }

    final override fun noticeLoss(cause: Int, bidPrice: Double, winnerNetworkId: Int) {
        val bidClient = bidClient
        if (bidClient == null) {
            Log.e("CAS.AI", "Bigo Bid client is null")
            return
        }
        // Name of the winning network as reported to the bid client
        val network = when (winnerNetworkId) {
            0 -> "admob"
            5 -> "applovin"
            9 -> "fan"
            14 -> "is"
            else -> AdNetwork.getDisplayName(winnerNetworkId).lowercase(Locale.ENGLISH)
        }
        // Loss reason code reported to the bid client
        val causeRule = when (cause) {
            2 -> "2"
            100 -> "100"
            102, 103 -> "102"
            else -> "1"
        }
        bidClient.loss(bidPrice, causeRule, network)
    }

    override fun onAdLoaded(ad: Any?) {
        handleLoadedAd(ad as PangleAd?)
    }

    final override fun onError(code: Int, message: String?) {
        pendingRequest?.onFailure(PangleUtils.toAdError(code, message))
        // Clearing the request makes a later load callback return early.
        pendingRequest = null
    }

    fun handleLoadedAd(ad: PangleAd?) {
        // Returns without doing anything if no request is waiting, for example after onError has
        // already handled it.
        val request = pendingRequest ?: return

        if (ad == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }

        // An ad with a price is reported at precision 1. An ad without one is priced at the
        // request floor with precision 2, unless the request is a bid, which then fails.
        val bidPrice = ad.getExtraInfo("price") as? Number
        val precision: Int
        if (bidPrice != null) {
            costPerMille = bidPrice.toDouble()
            precision = 1
        } else {
            if (request is MediationAdBidRequest) {
                request.onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Not bidding placement"))
                return
            }
            costPerMille = request.floor
            precision = 2
        }
        revenuePrecision = precision

        // The bid response is a fixed placeholder text and not a real token.
        bidToken = "Not used"
        bidClient = ad as? PAGClientBidding

        val bidAd = createMediationAd(ad)
        this.bidAd = bidAd
        this.creativeId = ad.getExtraInfo("tag_id")?.toString()

        // The wrapped ad receives the same creative ID and pricing as this bid object.
        bidAd.creativeId = creativeId
        bidAd.revenuePrecision = revenuePrecision
        bidAd.costPerMille = costPerMille

        // A bid request waits for the auction result, while any other request is completed
        // immediately.
        if (request is MediationAdBidRequest)
            request.onSuccess(this)
        else
            completeRequest(request, bidAd)

        pendingRequest = null
    }

    abstract fun createMediationAd(ad: PangleAd): MediationAd
    abstract fun completeRequest(request: MediationAdUnitRequest, ad: MediationAd)
}
