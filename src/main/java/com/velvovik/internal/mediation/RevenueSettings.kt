/*
 * Reloads the revenue options each time the mediation settings are applied. A missing revenue
 * object resets flags, ratio and levels to their defaults.
 */
package com.velvovik.internal.mediation

import android.content.Context
import com.velvovik.internal.services.CASServices
import com.velvovik.internal.services.TenjinService
import org.json.JSONObject

/**
 * How impression revenue is forwarded: [flags] 0x80/0x100 analytics events, 0x200 apply
 * [revenueRatio], 0x400 (0x800 ad views only) add to the stored [bundleRevenue], 0x1000 Tenjin.
 */
internal class RevenueSettings {
    @JvmField
    var flags = 0

    @JvmField
    var revenueRatio = 1f

    /** Revenue added to the bundle, in micro-units, kept in preferences. */
    @JvmField
    var bundleRevenue = 0L

    @JvmField
    var revenueLevels: DoubleArray? = null

    fun apply(json: JSONObject?) {
        flags = json?.optInt("flags") ?: 0
        // Example: a ratio of 0.5 gives 0.5f, and a missing ratio gives 1f.
        revenueRatio = json?.optDouble("ratio", 1.0)?.toFloat() ?: 1f
        revenueLevels = json?.optJSONArray("levels")?.let { levels ->
            DoubleArray(levels.length()) { levels.getDouble(it) }
        }
        // The stored bundle total is read only when a context is known; otherwise the old value
        // stays.
        CASServices.contextService.context?.let {
            bundleRevenue = it.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                .getLong("impression_revenue_bundle", 0L)
        }
        // The service is created once. A later apply with the flag does not replace it, and a
        // missing or empty key leaves it null.
        if (flags and 0x1000 != 0 && CASServices.tenjin == null) {
            CASServices.tenjin = json?.optString("tenjinKey")?.ifEmpty { null }?.let { TenjinService(it) }
        }
    }
}
