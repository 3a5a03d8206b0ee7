/*
 * Receives whether a network's initialization finished or failed with an error.
 */
package com.velvovik.mediation.api

import com.cleversolutions.ads.AdError

interface MediationInitAdCallback {
    fun onInitAdSuccess()
    fun onInitAdFailure(error: AdError)
}
