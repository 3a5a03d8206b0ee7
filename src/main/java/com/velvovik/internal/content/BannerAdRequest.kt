/*
 * Keeps the ad size of an ad-view load. A new request starts at the medium rectangle size for that
 * format and at the standard banner size for any other. handleRequest copies a parent request's
 * size into a sub-request, and a loaded banner is passed to the inherited onAdLoaded with a null
 * request.
 */
package com.velvovik.internal.content

import com.cleversolutions.ads.AdSize
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAd
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat

/**
 * Request of the ad view formats (banner, medium rectangle, inline banner).
 */
internal open class BannerAdRequest(format: AdFormat, casId: String) :
    AdRequest(format, casId), MediationBannerAdRequest {

    private var size = if (format == AdFormat.MEDIUM_RECTANGLE) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER

    override val adSize: AdSize
        get() = size

    override fun setAdSize(value: AdSize) {
        size = value
    }

    /** Ad views play no video of their own. */
    override fun setVideoMuted(value: Boolean) {
    }

    /**
     * Ignored, like the mute setter, so the ad choices corner has no effect on this request.
     */
    override fun setAdChoicesPlacement(value: Int) {
    }

    /** Takes the size of the parent ad view request. */
    override fun handleRequest(request: MediationAdUnitRequest) {
        // Any other request type leaves the current size unchanged.
        if (request is BannerAdRequest) size = request.size
    }

    override fun onSuccess(ad: MediationBannerAd) {
        onAdLoaded(null, ad)
    }
}
