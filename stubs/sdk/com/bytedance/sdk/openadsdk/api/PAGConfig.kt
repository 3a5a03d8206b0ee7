// Stand-in for the Pangle SDK: the privacy setting of the next loads (the stand-in's loads do not depend on it).
package com.bytedance.sdk.openadsdk.api

object PAGConfig {
    /** 1 consent given, 0 refused, -1 unknown. */
    @JvmStatic
    fun setGDPRConsent(consent: Int) {
    }
}
