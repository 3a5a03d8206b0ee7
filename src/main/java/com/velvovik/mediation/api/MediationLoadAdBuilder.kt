/*
 * A deprecated fluent builder for a mediation ad unit request. Each setter returns the builder so
 * calls chain, and the build methods finish with a request, a signal collection or a load.
 */
package com.velvovik.mediation.api

import android.content.Context
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.cleversolutions.ads.AdSize

@Deprecated("No longer supported")
interface MediationLoadAdBuilder {
    fun setSourceId(sourceId: Int): MediationLoadAdBuilder
    fun setUnitId(value: String): MediationLoadAdBuilder
    fun setUnitId(key: String, value: String?): MediationLoadAdBuilder
    fun setParameter(key: String, value: Any?): MediationLoadAdBuilder
    fun setAdSize(value: AdSize): MediationLoadAdBuilder
    fun setAdChoicesPlacement(value: Int): MediationLoadAdBuilder
    fun setBidResponse(value: String?): MediationLoadAdBuilder
    fun setFloor(value: Double): MediationLoadAdBuilder
    fun setVideoMuted(value: Boolean): MediationLoadAdBuilder
    /**
     * The result is nullable, unlike the other setters, so chained calls after this need a null
     * check.
     */
    fun setCallback(callback: MediationAdLoadCallback): MediationLoadAdBuilder?

    fun build(): MediationAdUnitRequest?
    fun buildAndCollectSignals(callback: MediationAdSignalCallback)
    /**
     * Both build methods may return null instead of a request.
     */
    fun buildAndLoadAd(context: Context): MediationAdUnitRequest?
    fun buildAndLoadAd(
        context: Context,
        callback: MediationAdLoadCallback
    ): MediationAdUnitRequest?
}
