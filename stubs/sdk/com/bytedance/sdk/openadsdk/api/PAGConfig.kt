// Stand-in for the Pangle SDK: the privacy setting that applies to the next loads.
package com.bytedance.sdk.openadsdk.api

object PAGConfig {
    /** 1 consent given, 0 refused, -1 unknown. */
    @JvmStatic
    var gdprConsent = -1
        private set

    @JvmStatic
    fun setGDPRConsent(consent: Int) {
        gdprConsent = consent
    }
}
