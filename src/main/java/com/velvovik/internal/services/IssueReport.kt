/*
 * Writes one warning line about a source's revenue problem, naming the casId, the format and the
 * network's display name, then appending the optional message and extra.
 */
package com.velvovik.internal.services

import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.velvovik.sdk.AdFormat

/**
 * Reports a fault of a source's revenue: [mask] 32 the price fell more than 20%, 64 the price is
 * undisclosed.
 */
internal class IssueReport(
    private val mask: Int,
    private val casId: String,
    private val message: String?,
    private val sourceId: Int,
    private val format: AdFormat,
    private val extra: String?
) : Runnable {
    override fun run() {
        // Bit 32 is tested first, so a mask of 96 reports the fall; a mask with neither bit set is
        // printed as a number.
        val issue = when {
            mask and 32 != 0 -> "Revenue fell more than 20%"
            mask and 64 != 0 -> "Price undisclosed"
            else -> "Issue $mask"
        }
        Log.println(
            Log.WARN, "CAS.AI",
            "$casId ${format.label} > ${AdNetwork.getDisplayName(sourceId)}: $issue" +
                    (message?.let { ": $it" } ?: "") + (extra?.let { " ($it)" } ?: "")
        )
    }
}
