/*
 * Only two full-screen kinds. This is a separate type from the mediation's AdType of the same
 * name, which also lists banner, app open and native.
 */
package com.cymevia.sdk.ads

/** Full-screen ad types; the lower-case name is the ad type asked of the waterfall. */
enum class AdType {
    Interstitial,
    Rewarded
}
