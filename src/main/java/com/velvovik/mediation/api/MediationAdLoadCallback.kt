/*
 * Receives the outcome of a load request, with an optional notice when loading starts.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Result of an ad load: exactly one of success or failure per request.
 */
interface MediationAdLoadCallback : DebugUnit {
    /**
     * Does nothing by default; loader can be null.
     */
    fun onAdLoadBegin(request: MediationAdUnitRequest, loader: MediationAdLoader?) {}
    fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd)
    fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError)
}
