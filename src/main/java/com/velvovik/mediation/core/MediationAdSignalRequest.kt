/*
 * Answered by collectSignals, either with signals data or with an error.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError

/**
 * A request for the bidding signals of a network.
 */
interface MediationAdSignalRequest {
    fun onSuccess(signalsData: String)
    fun onFailure(error: AdError)
}
