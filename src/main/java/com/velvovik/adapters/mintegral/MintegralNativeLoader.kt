/*
 * Loads one Mintegral native ad. loadAd picks the bid handler when the request has a bid response
 * and the plain handler when it doesn't, and registers this loader as the handler's listener. The
 * first answer clears the pending request, so later answers are ignored. A loaded campaign becomes
 * a MintegralNativeAdContent that holds the handler, and this loader keeps the content so it can
 * forward clicks.
 */
package com.velvovik.adapters.mintegral

import com.cleversolutions.ads.AdError
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBNativeHandler
import com.mbridge.msdk.out.NativeListener
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest

/**
 * Native load of Mintegral: a campaign from the native handler (the bid handler when the request
 * carries a won bid) becomes a [MintegralNativeAdContent], which completes the request once its
 * images are loaded.
 */
internal class MintegralNativeLoader : MediationAdLoaderWork, NativeListener.NativeAdListener {
    /**
     * Non-null only while a load is pending.
     */
    private var request: MediationNativeAdRequest? = null
    private var handler: MBNativeHandler? = null
    /**
     * Kept so that a click can reach the ad's listener.
     */
    private var content: MintegralNativeAdContent? = null

    override fun loadAd(request: MediationAdUnitRequest) {
        this.request = request.forNativeAd()
        val placementId = request.getUnitId("placement", false, false)
        // A non-null bid response means the content of a won bid is loaded through bidLoad.
        val bid = request.getBidResponse()
        // The handler is kept before its load starts: the SDK may answer at once.
        if (bid != null) {
            val bidHandler = MBBidNativeHandler(placementId, request.getUnitId())
            handler = bidHandler
            bidHandler.setAdListener(this)
            bidHandler.bidLoad(bid)
        } else {
            val nativeHandler = MBNativeHandler(placementId, request.getUnitId())
            handler = nativeHandler
            nativeHandler.setAdListener(this)
            nativeHandler.load()
        }
    }

    override fun onAdLoaded(campaigns: List<Campaign>) {
        val request = request ?: return
        // Cleared before completing, so only the first answer completes the request.
        this.request = null
        // An empty campaign list is reported as NO_FILL.
        val campaign = campaigns.firstOrNull() ?: return request.onFailure(AdError.NO_FILL)
        val handler = handler
        // The handler's type decides which constructor slot gets it, and the other slot is null.
        val ad = if (handler is MBBidNativeHandler) {
            MintegralNativeAdContent(campaign, request, null, handler)
        } else {
            MintegralNativeAdContent(campaign, request, handler, null)
        }
        content = ad
        // The request isn't completed here; the content completes it once its images are loaded.
        campaign.loadImageUrlAsyncWithBlock(ad)
    }

    override fun onAdLoadError(message: String?) {
        val request = request ?: return
        this.request = null
        // A null message becomes an AdError with no message.
        request.onFailure(message.toAdError())
    }

    override fun onAdClick(campaign: Campaign) {
        // A click before any content exists is dropped.
        content?.let { it.getListener()?.onAdClicked(it) }
    }
}
