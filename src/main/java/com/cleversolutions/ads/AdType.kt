/*
 * Ad kinds of the mediation API. It is a different type from com.cymevia.sdk.ads.AdType, which has
 * only two kinds.
 */
package com.cleversolutions.ads

enum class AdType {
    None, Banner, Interstitial, Rewarded, AppOpen, Native
}
