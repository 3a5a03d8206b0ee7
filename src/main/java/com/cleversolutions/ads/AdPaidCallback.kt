/*
 * Only onAdRevenuePaid must be implemented; the inherited show events keep their empty defaults.
 */
package com.cleversolutions.ads

/**
 * An [AdCallback] that also hears the paid impression with its revenue.
 */
interface AdPaidCallback : AdCallback {
    fun onAdRevenuePaid(ad: AdStatusHandler)
}
