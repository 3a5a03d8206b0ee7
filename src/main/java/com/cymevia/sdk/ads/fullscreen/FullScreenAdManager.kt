/*
 * Holds the event contracts between a KPFullScreenAd and its loader: load, show, errors,
 * impression and close, plus a separate reward interface.
 */
package com.cymevia.sdk.ads.fullscreen

import com.cymevia.sdk.KPError

/** The events a KPFullScreenAd reports to its loader. */
class FullScreenAdManager {
    interface IOnInterstitialEventListener {
        fun onAdLoaded()

        fun onFailedToLoad(error: KPError)

        fun onAdShown()

        fun onAdFailedToShow(error: KPError)

        fun onErrorReceived(error: KPError)

        fun onAdImpression()

        fun onClosed()
    }

    interface IOnInterstitialRewardedEventListener {
        fun onRewardReceived()
    }
}
