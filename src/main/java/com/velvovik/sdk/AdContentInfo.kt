/*
 * Read-only facts of one ad, passed to load, show, impression and reward callbacks; in the tests a
 * source with floor 2.0 reports 0.002 per impression with precision 2.
 */
package com.velvovik.sdk

/**
 * Facts of a loaded or shown ad: its source and revenue.
 */
interface AdContentInfo {
    val format: AdFormat
    val sourceId: Int
    val sourceUnitId: String
    val creativeId: String?
    /** 0 undisclosed, 1 exact, 2 floor, 3 estimated. */
    val revenuePrecision: Int
    /** Revenue of this impression in USD. */
    val revenue: Double

    fun getSourceName(): String

    /** Revenue of all impressions of the app so far, in USD. */
    fun getRevenueTotal(): Double
}
