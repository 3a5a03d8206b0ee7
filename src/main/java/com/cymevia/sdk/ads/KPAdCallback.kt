/*
 * Generic over the ad type, so each format's adapter can downcast to its public class; load
 * failure is the only event without an ad.
 */
package com.cymevia.sdk.ads

import com.cymevia.sdk.KPError

/** Events of one full-screen ad, on the main thread. */
interface KPAdCallback<T> {
    fun onAdLoaded(ad: T)

    fun onAdFailedToLoad(error: KPError)

    fun onAdShown(ad: T)

    fun onAdFailedToShow(ad: T, error: KPError)

    fun onAdImpression(ad: T)

    fun onAdClosed(ad: T)
}
