/*
 * Receives a network's collected bidding signals, or the error instead.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

interface MediationAdSignalCallback {
    fun onSignalAdSuccess(signals: String)
    fun onSignalAdFailure(error: AdError)
}
