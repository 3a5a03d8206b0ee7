/*
 * Forwards the result of one load to its AdController and passes itself along, so the controller
 * can tell which of its loads answered. waitMainAdapter is set from outside this class.
 * setMainAdapter clears it and hands the main adapter's config to owner.prepareDirect. Both load
 * results go straight to the owner whatever the flag holds.
 */
package com.velvovik.internal.content

import com.cleversolutions.ads.AdError
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdUnitRequest

/**
 * Load callback of one [AdController.load]. It first waits for the main adapter, then hands the
 * result to its owner.
 */
internal class LoadCallbackProxy(private val owner: AdController) : MediationAdLoadCallback {
    @JvmField
    @Volatile
    var waitMainAdapter = false

    override val logTag: String
        get() = owner.logTag

    fun setMainAdapter(main: MainAdAdapter) {
        waitMainAdapter = false
        owner.prepareDirect(main.config)
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        owner.onLoaded(this, ad)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        owner.onLoadFailed(this, error)
    }
}
