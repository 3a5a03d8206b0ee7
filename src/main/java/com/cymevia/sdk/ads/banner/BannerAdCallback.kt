/*
 * Lets the app follow one banner: load, show, impression and close, with an error when a load or a
 * show fails.
 */
package com.cymevia.sdk.ads.banner

import com.cymevia.sdk.KPError

/** Events of a KPBannerView, on the main thread. */
interface BannerAdCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: KPError)

    fun onAdShown()

    fun onAdFailedToShow(error: KPError)

    fun onAdImpression()

    fun onAdClosed()
}
