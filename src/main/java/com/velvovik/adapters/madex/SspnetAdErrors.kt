/*
 * Converts SDK load and show failures into mediation AdError values and reports each one to either
 * the load request or the show listener. logDebug runs first on both paths, and a null exception
 * is reported as an internal error.
 */
package com.velvovik.adapters.madex

import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.cleversolutions.ads.AdError
import sspnet.tech.unfiled.AdException

internal object SspnetAdErrors {

    /**
     * A null exception maps to AdError(AdError.CODE_INTERNAL_ERROR) with no message. Codes 6 to 8 and unknown codes keep the
     * SDK description.
     */
    fun failRequest(request: MediationScreenAdRequest, e: AdException?) {
        // logDebug runs before the null check, so it also receives a null exception.
        logDebug(request, e)
        if (e == null) {
            request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR))
            return
        }
        // Worked cases: code 4 gives NO_FILL, code 7 gives a configuration error with the SDK
        // description, and code 5 is not listed, so it falls to the internal error branch.
        when (e.getCode()) {
            2, 3 -> request.onFailure(AdError.NO_CONNECTION)
            4 -> request.onFailure(AdError.NO_FILL)
            6,
            7,
            8 -> request.onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, e.getDescription()))
            else -> request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, e.getDescription()))
        }
    }

    fun failShow(handler: MediationAdListener, ad: MediationAd, e: AdException?) {
        logDebug(handler, e)
        if (e == null) {
            handler.onAdFailedToShow(ad, AdError(AdError.CODE_INTERNAL_ERROR))
            return
        }
        when (e.getCode()) {
            // At show time code 4 also maps to NO_CONNECTION instead of NO_FILL. These three codes
            // drop the SDK description.
            2, 3, 4 -> {
                handler.onAdFailedToShow(ad, AdError.NO_CONNECTION)
            }
            else -> {
                handler.onAdFailedToShow(ad, AdError(AdError.CODE_INTERNAL_ERROR, e.getDescription()))
            }
        }
    }

    fun logDebug(unit: DebugUnit, e: AdException?) {
    }
}
