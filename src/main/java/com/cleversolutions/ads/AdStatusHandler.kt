/*
 * Read-only facts of one impression, handed to AdCallback.onShown and
 * AdPaidCallback.onAdRevenuePaid.
 */
package com.cleversolutions.ads

/**
 * Facts of one ad impression: the network, the price and its accuracy.
 */
interface AdStatusHandler {
    /**
     * A display name, not a numeric source id; since cpm is per thousand, one impression is worth
     * cpm / 1000.
     */
    val network: String
    /** Cost per mille in USD. */
    val cpm: Double

    /** 0 estimated or floor, 1 exact, 2 undisclosed. */
    fun getPriceAccuracy(): Int
    fun getAdType(): AdType
    fun getVersionInfo(): String
    fun getIdentifier(): String
    fun getCreativeIdentifier(): String?
    fun getImpressionDepth(): Int
    fun getLifetimeRevenue(): Double
}
