/*
 * Receives one full-screen ad's events. Every method does nothing by default, so a subclass
 * overrides only what it needs. The two failure methods get the format and the error rather than
 * ad info.
 */
package com.velvovik.sdk.screen

import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat

/**
 * Load and show events of a [ScreenAdContent], on the main thread.
 */
abstract class ScreenAdContentCallback {
    open fun onAdLoaded(ad: AdContentInfo) {}
    open fun onAdFailedToLoad(format: AdFormat, error: AdError) {}
    open fun onAdShowed(ad: AdContentInfo) {}
    open fun onAdFailedToShow(format: AdFormat, error: AdError) {}
    open fun onAdClicked(ad: AdContentInfo) {}
    open fun onAdDismissed(ad: AdContentInfo) {}
}
