/*
 * Counts ad events by code and, in debug mode, logs each one with the source's display name.
 * postAdEvent does the same work later through CASHandler.post.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

/**
 * Counts the ad events of one casId: 2 created, 3 impression, 4 click, 5 reward.
 */
internal class AdEventHandler {
    /** Events by code. */
    @JvmField
    val counts = IntArray(6)

    fun onAdEvent(code: Int, format: AdFormat, ad: MediationAd) {
        // The code indexes counts directly, so it must be 0 to 5. The lock keeps concurrent
        // increments from being lost.
        synchronized(counts) { counts[code]++ }
        if (CAS.settings.debugMode) {
            Log.println(
                Log.VERBOSE, "CAS.AI",
                "${format.label} > ${AdNetwork.getDisplayName(ad.sourceId)}: Event $code"
            )
        }
    }

    fun postAdEvent(code: Int, format: AdFormat, ad: MediationAd) {
        CASHandler.post { onAdEvent(code, format, ad) }
    }
}
