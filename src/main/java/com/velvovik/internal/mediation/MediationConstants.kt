/*
 * Holds shared helpers. createRequest picks the request class by format: ad views are checked
 * before native, and every other format is treated as a screen ad.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.BannerAdRequest
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdFormat

internal object MediationConstants {
    /** Data of the mediation itself (source 33), which loads the slots. */
    @JvmField
    val mainAdData = MediationAdData(AdNetwork.MAIN, "Mediation", "Main")

    /** A new request of the format's request type. */
    @JvmStatic
    fun createRequest(format: AdFormat, casId: String): AdRequest = when {
        format.isAdView -> BannerAdRequest(format, casId)
        format == AdFormat.NATIVE -> NativeAdRequest(casId)
        else -> ScreenAdRequest(format, casId)
    }

    /** Suffix of the source name in impression reports: the label of a custom source's unit. */
    @JvmStatic
    fun networkSuffix(ad: MediationAd): String? =
        if (ad.sourceId == AdNetwork.CUSTOM) ad.extras?.label?.let { "_$it" } else null
}
