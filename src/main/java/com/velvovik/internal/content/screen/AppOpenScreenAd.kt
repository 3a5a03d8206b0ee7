/*
 * Binds an app-open request straight to the DIRECT network adapter when the mediation config has
 * no slot for this format. The request's one-shot loadCallback receives the load result and is
 * then cleared.
 */
package com.velvovik.internal.content.screen

import android.content.Context
import android.util.Log
import com.velvovik.internal.content.AdDescriber
import com.velvovik.internal.mediation.AdapterPlaceholders
import com.velvovik.internal.mediation.MediationAdData
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork

internal class AppOpenScreenAd(context: Context?, casId: String)
    : ScreenAdBase(context, casId, AdFormat.APP_OPEN) {

    override fun prepareDirect(config: MediationConfig): Boolean {
        if (request.format != AdFormat.APP_OPEN) return false

        val slot = config.slots[request.format.value]
        // A configured slot for this format means regular mediation serves it, so the direct path
        // is declined.
        if (slot != null) return false
        // In test mode a fixed test unit id replaces the config's unitId; the direct path is taken
        // only when the chosen id contains a '/'.
        val id = if (CASServices.isTestMode)
            "ca-app-pub-3940256099942544/9257395921"
        else config.unitId
        if (id != null && id.contains('/')) {
            val adapter = CASServices.adapterLookup.lookup(AdNetwork.DIRECT)
            val adData = MediationAdData(AdNetwork.DIRECT, "AdMob", "Direct")
            // If the lookup returns the unavailable placeholder, the problem is logged and false
            // is returned, leaving the request unbound.
            if (adapter !== AdapterPlaceholders.unavailable) {
                adData.setParameter("${request.format.field}_AdUnit", id)
                request.adData = adData
                request.adapter = adapter
                return true
            }
            Log.println(Log.ERROR, "CAS.AI", "$logTag: ${AdDescriber.describe(adData)}")
        }
        return false
    }

    override fun notifyLoaded(ad: MediationAd) {
        super.notifyLoaded(ad)
        val callback = (request as ScreenAdRequest).loadCallback
        callback?.onAdLoaded()
        (request as ScreenAdRequest).loadCallback = null
    }

    override fun notifyLoadFailed(error: AdError) {
        super.notifyLoadFailed(error)
        val callback = (request as ScreenAdRequest).loadCallback
        callback?.onAdFailedToLoad(error)
        (request as ScreenAdRequest).loadCallback = null
    }
}
