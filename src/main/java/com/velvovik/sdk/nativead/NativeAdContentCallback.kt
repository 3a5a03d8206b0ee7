/*
 * Callback a native load reports to. Both methods do nothing by default, so a subclass overrides
 * only the events it uses.
 */
package com.velvovik.sdk.nativead

import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.sdk.AdContentInfo

/**
 * Load events of a [CASNativeLoader], on the main thread: each loaded ad, or the failure that ends
 * the load.
 */
abstract class NativeAdContentCallback {
    open fun onNativeAdLoaded(ad: MediationNativeAdContent, adInfo: AdContentInfo) {}
    open fun onNativeAdFailedToLoad(error: AdError) {}
}
