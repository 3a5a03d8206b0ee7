package com.velvovik.mediation.api

import android.app.Activity
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.cleversolutions.ads.AdError

/**
 * Receives show-stage events for a mediation ad; each callback names the ad it concerns.
 */
interface MediationAdListener : DebugUnit, MediationAdExpiresCallback {

    val contextService: ContextService

    fun onAdShowed(ad: MediationAd)
    fun onAdDismissed(ad: MediationAd)
    fun onAdClicked(ad: MediationAd)
    fun onAdImpression(ad: MediationAd)
    fun onAdFailedToShow(ad: MediationAd, error: AdError)
    fun onUserEarnedReward(ad: MediationAd)

    /**
     * Called when an ad needs to require Activity.
     *
     * Activity must be resumed and available to avoid errors in the show process.
     */
    fun requireUIContext(ad: MediationAd): Activity?
}
