/*
 * Forwards ad impression events to Firebase Analytics through reflection, so the library is needed
 * only at run time. create resolves the instance and its logEvent method once. logImpression then
 * sends an impression bundle and, when the app's running revenue first passes a configured
 * threshold, a revenue-level bundle.
 */
package com.velvovik.internal.services

import android.content.Context
import android.os.Bundle
import com.velvovik.internal.ReflectionUtils
import java.lang.reflect.Method

/**
 * Impression events sent to Firebase Analytics when the app includes it, found by reflection.
 */
internal class AnalyticsService private constructor(
    private val instance: Any,
    private val logEvent: Method
) {
    /**
     * Logs "ad_impression" ([isFB]) and, with [isIL], "ad_revenue_level" once the app's total
     * revenue passes one of [levels].
     */
    fun logImpression(
        name: String, format: String, unitId: String, revenue: Double,
        levels: DoubleArray?, isFB: Boolean, isIL: Boolean
    ) {
        try {
            if (isFB) {
                logEvent.invoke(instance, "ad_impression", Bundle().apply {
                    putString("ad_platform", "mediation")
                    putString("ad_source", name)
                    putString("ad_format", format)
                    putString("ad_unit_name", unitId)
                    putDouble("value", revenue)
                    putString("currency", "USD")
                })
            }
            if (isIL && levels != null) {
                // Stored revenue is in micro-units, so dividing by a million puts it in the units
                // of levels.
                val total = CASServices.impressionRevenue / 1_000_000.0
                // Picks the highest threshold that total has reached but total minus this revenue
                // has not. With levels [0.01, 0.05, 0.1], total 0.052 and revenue 0.004, only 0.05
                // qualifies, so level 2 is logged with value 0.05. When no threshold is crossed
                // the index is -1 and nothing is sent.
                val level = levels.indexOfLast { total >= it && total - revenue < it }
                if (level >= 0) {
                    logEvent.invoke(instance, "ad_revenue_level", Bundle().apply {
                        putInt("level", level + 1)
                        putDouble("value", levels[level])
                        putString("currency", "USD")
                    })
                }
            }
        } catch (e: Exception) {
            // The app's analytics must not break the ad flow.
        }
    }

    companion object {
        fun create(context: Context): AnalyticsService? {
            // Without the class in the app this returns null, and no analytics events are ever
            // sent.
            val type = ReflectionUtils.findClass("com.google.firebase.analytics.FirebaseAnalytics") ?: return null
            return try {
                AnalyticsService(
                    type.getMethod("getInstance", Context::class.java).invoke(null, context)!!,
                    type.getMethod("logEvent", String::class.java, Bundle::class.java)
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
