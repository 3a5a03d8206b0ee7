/*
 * Bridges consent and load errors to the Pangle SDK: configure runs before a load so the SDK sees
 * the current consent, and toAdError maps the SDK's load codes to AdError.
 */
package com.velvovik.adapters.pangle

import android.preference.PreferenceManager
import com.bytedance.sdk.openadsdk.api.PAGConfig
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.core.MediationAdUnitRequest

internal object PangleUtils {
    /** Passes the user's consent (first IAB TCF purpose) to the SDK before a load. */
    @Suppress("DEPRECATION")
    fun configure(request: MediationAdUnitRequest) {
        // Only the first character of the purpose consent string counts: "1…" gives 1, "0…" gives
        // 0, and a missing or empty string or any other character gives -1.
        val prefs = PreferenceManager.getDefaultSharedPreferences(request.contextService.application)
        PAGConfig.setGDPRConsent(
            when (prefs.getString("IABTCF_PurposeConsents", null)?.firstOrNull()) {
                '1' -> 1
                '0' -> 0
                else -> -1
            }
        )
    }

    /** The SDK's load error: 20001 no fill, -2 network error, 40000-40999 request settings. */
    fun toAdError(code: Int, message: String?): AdError = when (code) {
        20001 -> AdError.NO_FILL
        -2 -> AdError.NO_CONNECTION
        in 40000..40999 -> AdError(AdError.CODE_CONFIGURATION_ERROR, message)
        else -> AdError(AdError.CODE_INTERNAL_ERROR, message)
    }
}
