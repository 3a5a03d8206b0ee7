/*
 * Lists the ad formats, each with a slot index, a display label and the prefix of its parameter
 * keys; each format's mask bit is derived from its slot index.
 */
package com.velvovik.sdk

/**
 * Ad formats. [value] indexes the per-format slots, [field] prefixes the format's parameter keys.
 */
enum class AdFormat(
    @JvmField val value: Int,
    @JvmField val label: String,
    @JvmField val field: String
) {
    BANNER(0, "Banner", "banner"),
    INTERSTITIAL(1, "Interstitial", "inter"),
    /**
     * Value 2 gives this format the mask bit 1 shl 2 = 4.
     */
    REWARDED(2, "Rewarded", "reward"),
    APP_OPEN(3, "AppOpen", "appopen"),
    NATIVE(4, "Native", "native"),
    /**
     * MEDIUM_RECTANGLE and INLINE_BANNER share the "banner" prefix, so they read the same
     * parameter keys as BANNER while keeping their own slots and bits.
     */
    MEDIUM_RECTANGLE(5, "MediumRect", "banner"),
    INLINE_BANNER(6, "InlineBanner", "banner");

    /** Bit of this format in the per-format masks of the settings. */
    @JvmField
    val bit: Int = 1 shl value

    /** Formats shown in a view of the app's layout. */
    val isAdView: Boolean
        get() = this == BANNER || this == MEDIUM_RECTANGLE || this == INLINE_BANNER
}
