/*
 * Holds one shared AdsSettings object and reports a fixed mediation version string.
 */
package com.cleversolutions.ads.android

/**
 * Global settings and the version of the mediation SDK.
 */
object CAS {
    @JvmField
    val settings = AdsSettings()

    @JvmStatic
    fun getSDKVersion(): String = "4.0.1-rc5"
}

/**
 * Plain mutable flags with no locking: debugMode and mutedAdSounds start false, and the
 * interstitial fallback starts true.
 */
class AdsSettings {
    /** Verbose logs of the mediation. */
    @JvmField
    var debugMode = false

    /** Video ads start muted unless a request sets its own mute. */
    @JvmField
    var mutedAdSounds = false

    /** Rewarded loads that find no fill may take an interstitial ad instead. */
    @JvmField
    var allowInterstitialAdsWhenVideoCostAreLower = true
}
