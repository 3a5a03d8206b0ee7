/*
 * Older adapter base whose per-format init methods return agents instead of answering a typed
 * request.
 */
package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.velvovik.internal.mediation.MediationAdData
import com.velvovik.mediation.core.MediationAdapterBase

/**
 * Obsolete adapter form: a network builds one [MediationAgent] per format. Formats it does not
 * build throw [NotImplementedError], and the request falls back to the loadAd overloads.
 */
abstract class MediationAdapter(sourceId: Int) : MediationAdapterBase(sourceId) {
    /**
     * Each default throws, so a subclass overrides only the formats its network builds.
     */
    open fun initBanner(data: MediationAdData, size: AdSize): MediationAgent? = throw NotImplementedError()
    open fun initInterstitial(data: MediationAdData): MediationAgent? = throw NotImplementedError()
    open fun initRewarded(data: MediationAdData): MediationAgent? = throw NotImplementedError()
}
