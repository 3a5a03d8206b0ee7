/*
 * Adds a one-time fallback to the screen-ad loader. When allowed, a no-fill on the rewarded load
 * reruns the load through the interstitial slot of the same casId. Only the failure of that second
 * load reaches the base class. Rewards are checked against the current impression and reported on
 * the main thread.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.screen.OnRewardEarnedListener

/**
 * Rewarded ads; when the rewarded sources don't fill and it is allowed, the interstitial sources
 * fill the load.
 */
internal class RewardedAdLoader(context: Context?, casId: String) :
    ScreenAdBase(context, casId, AdFormat.REWARDED) {

    /** Null follows [CAS.settings]. */
    @JvmField
    var extraFillInterstitialAdEnabled: Boolean? = null

    @JvmField
    var rewardEarnedListener: OnRewardEarnedListener? = null

    /** The running load already went on to the interstitial sources. */
    private var isExtraFill = false

    override fun stopLoading(ignoreCallback: Boolean) {
        // Clearing the flag lets the next load fall back again.
        isExtraFill = false
        super.stopLoading(ignoreCallback)
    }

    override fun onLoadFailed(error: AdError) {
        // Example: a rewarded no-fill, with isExtraFill false and the setting on, loads from the
        // interstitial slot. A no-fill there finds isExtraFill true and goes to super.
        if (error.code == AdError.CODE_NO_FILL && !isExtraFill &&
            (extraFillInterstitialAdEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower)
        ) {
            val slot = CASServices.findMainAdapter(request.casId)?.slots?.get(AdFormat.INTERSTITIAL.value)
            // With no main adapter or no interstitial slot, the rewarded failure is reported
            // unchanged.
            if (slot != null) {
                isExtraFill = true
                loadFrom(slot)
                return
            }
        }
        super.onLoadFailed(error)
    }

    override fun onUserEarnedReward(ad: MediationAd) {
        val impression = currentImpression ?: return
        // A reward that trackReward rejects never reaches the listener.
        if (!impression.trackReward(ad)) return
        CASHandler.main {
            rewardEarnedListener?.onUserEarnedReward(impression)
        }
    }
}
