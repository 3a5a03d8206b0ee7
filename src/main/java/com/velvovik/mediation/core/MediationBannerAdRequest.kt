/*
 * Carries the requested ad size and accepts a loaded view ad as success.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdSize

/**
 * Request of the ad view formats (banner, medium rectangle, inline banner).
 */
interface MediationBannerAdRequest : MediationAdUnitRequest {
    val adSize: AdSize
    fun onSuccess(ad: MediationBannerAd)
}
