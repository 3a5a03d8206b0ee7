/*
 * Runs one Mintegral header bid for a mediation request and then reports the outcome back to the
 * Mintegral SDK. loadAd builds a BidManager from the ad format, the floor and the IDs, then
 * registers this object as its listener. The bid result comes back through onSuccessed or
 * onFailed. After the auction, either loadAdContent sends a win notice and hands loading to the
 * source ad, or noticeLoss sends a loss notice. The bidRequest and bidResponse fields carry state
 * between these callbacks.
 */
package com.velvovik.adapters.mintegral

import android.content.Context

import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.mbridge.msdk.mbbid.common.BidResponsedEx
import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidLossCode
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.mbbid.out.SplashBidRequestParams

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal class MintegralBidAd(
    private val format: AdFormat,
    unitId: String,
    private val placementId: String?
) : MediationAdBase(AdNetwork.MINTEGRAL, unitId), MediationAdBid, MediationAdLoaderWork, BidListennning {

    /**
     * Holds the pending bid request until the first SDK callback, which clears it so that later
     * callbacks are ignored.
     */
    private var bidRequest: MediationAdBidRequest? = null
    /**
     * Set only after a successful bid and cleared by noticeLoss, so getBidResponse returns null
     * after a loss.
     */
    private var bidResponse: BidResponsed? = null
    private var context: Context? = null

    override fun getBidResponse(): String? {
        return bidResponse?.bidToken
    }

    override fun loadAd(request: MediationAdUnitRequest) {
        // A request of any other type throws ClassCastException here.
        bidRequest = request as MediationAdBidRequest
        context = request.contextService.application

        // The English locale always gives a dot as the separator. For example, 1.234 becomes
        // "1.23" and 0.5 becomes "0.5", while a floor of zero or less becomes "0".
        val floor = if (request.floor > 0.0) {
            DecimalFormat(
                "#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)
            ).format(request.floor)
        } else "0"

        // Ad-view formats send their banner size with the bid, APP_OPEN uses splash parameters,
        // and every other format uses the plain constructor.
        val bidManager = if (format.isAdView) {
            val size = request.forBannerAd().adSize
            BidManager(
                BannerBidRequestParams(
                    placementId, unitId, floor, size.width, size.height
                )
            )
        } else if (format == AdFormat.APP_OPEN) {
            BidManager(SplashBidRequestParams(placementId, unitId, floor))
        } else {
            BidManager(placementId, unitId, floor)
        }

        bidManager.setBidListener(this)
        bidManager.bid()
    }

    override fun loadAdContent(
        request: MediationMutableAdUnitRequest,
        bidPrice: Double,
        secondBidPrice: Int
    ) {
        // Sends the win notice before the source ad starts loading, and does nothing if no bid
        // response is held.
        bidResponse?.sendWinNotice(context)

        // The source ad reads the placement under a key built from the format field, for example
        // "<field>_placement".
        request.setParameter(format.field + "_placement", placementId)
        request.loadSourceAd()
    }

    override fun noticeLoss(cause: Int, bidPrice: Double, winnerNetworkId: Int) {
        // Cause 2 is reported as a won bid that was not shown, and any other cause is reported as
        // being outbid.
        val lossCode = if (cause == 2) {
            BidLossCode.bidWinButNotShow()
        } else {
            BidLossCode.bidPriceNotHighest()
        }
        bidResponse?.sendLossNotice(context, lossCode)
        bidResponse = null
    }

    override fun onFailed(message: String?) {
        bidRequest?.onFailure(message.toAdError())
        bidRequest = null
    }

    override fun onSuccessed(response: BidResponsed?) {
        // Clears the request first, so that a repeated callback returns early without notifying
        // anyone.
        val request = bidRequest ?: return
        bidRequest = null
        if (response == null) {
            request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Loaded null bid response"))
            return
        }
        bidResponse = response
        // A price that cannot be parsed counts as a CPM of 0.0 and does not fail the bid.
        costPerMille = try {
            response.price.toDouble()
        } catch (e: Throwable) {
            0.0
        }
        if (response is BidResponsedEx) {
            creativeId = response.cid
        }
        revenuePrecision = 1
        request.onSuccess(this)
    }
}
