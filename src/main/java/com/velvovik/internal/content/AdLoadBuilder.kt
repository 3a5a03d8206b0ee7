/*
 * A fluent builder that fills one ad unit request for a mediation adapter: either a fresh request
 * for a format and casId, or an existing one passed in. Each setter writes straight into that
 * request and returns the builder. build and the load methods therefore hand back the same object
 * the setters changed.
 */
package com.velvovik.internal.content

import android.content.Context

import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationLoadAdBuilder
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

internal class AdLoadBuilder : MediationLoadAdBuilder {

    private val request: AdRequest

    constructor(format: AdFormat, casId: String) {
        request = MediationConstants.createRequest(format, casId)
    }

    constructor(sourceRequest: MediationAdUnitRequest) {
        // The passed request must be an AdRequest; any other implementation fails here with a
        // ClassCastException.
        request = sourceRequest as AdRequest
    }

    override fun setUnitId(value: String): MediationLoadAdBuilder {
        request.unitId = value
        return this
    }

    override fun setAdSize(value: AdSize): MediationLoadAdBuilder {
        request.setAdSize(value)
        return this
    }

    override fun setAdChoicesPlacement(placement: Int): MediationLoadAdBuilder {
        request.setAdChoicesPlacement(placement)
        return this
    }

    override fun setVideoMuted(mute: Boolean): MediationLoadAdBuilder {
        request.setVideoMuted(mute)
        return this
    }

    override fun setFloor(floor: Double): MediationLoadAdBuilder {
        request.floor = floor
        return this
    }

    override fun setBidResponse(bidResponse: String?): MediationLoadAdBuilder {
        request.bidResponse = bidResponse
        return this
    }

    /**
     * The first non-null value fills an empty unitId. Every value is also stored under the
     * format's field plus the key. For example, field f and key id give f_id, and medium
     * rectangles also get f_idmrec.
     */
    override fun setUnitId(key: String, value: String?): MediationLoadAdBuilder {
        if (request.unitId.isEmpty() && value != null) {
            request.unitId = value
        }
        val fullKey = request.format.field + "_" + key
        request.setParameter(fullKey, value)
        if (request.format == AdFormat.MEDIUM_RECTANGLE) {
            request.setParameter("${fullKey}mrec", value)
        }
        return this
    }

    override fun setSourceId(networkId: Int): MediationLoadAdBuilder {
        request.setSourceId(networkId)
        return this
    }

    override fun setParameter(key: String, value: Any?): MediationLoadAdBuilder {
        request.setParameter(key, value)
        return this
    }

    override fun setCallback(callback: MediationAdLoadCallback): MediationLoadAdBuilder {
        request.setLoadCallback(callback)
        return this
    }

    override fun build(): MediationAdUnitRequest {
        return request
    }

    /**
     * Starts the source load directly; the context argument is not passed to the request.
     */
    override fun buildAndLoadAd(context: Context): MediationAdUnitRequest {
        request.loadSourceAd()
        return request
    }

    /**
     * Unlike the one-argument variant, this registers the callback and calls _initAdapter instead
     * of loadSourceAd.
     */
    override fun buildAndLoadAd(
        context: Context,
        callback: MediationAdLoadCallback
    ): MediationAdUnitRequest {
        request.setLoadCallback(callback)
        request._initAdapter()
        return request
    }

    override fun buildAndCollectSignals(callback: MediationAdSignalCallback) {
        request._collectSignals(callback)
    }
}
