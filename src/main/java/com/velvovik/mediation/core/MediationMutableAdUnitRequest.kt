package com.velvovik.mediation.core

import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize

/**
 * Writable view of MediationAdUnitRequest: setters for what is set before loading.
 */
interface MediationMutableAdUnitRequest : MediationAdUnitRequest {

    fun setUnitId(unitId: String)
    fun setBidResponse(bidResponse: String?)
    fun setFloor(floor: Double)
    fun setFormat(format: AdFormat)

    /**
     * The source id is set only through this method, not exposed as a property here.
     */
    fun setSourceId(sourceId: Int)

    fun setAdSize(value: AdSize)
    fun setVideoMuted(value: Boolean)

    fun setAdChoicesPlacement(value: Int)
    /** Sets a parameter of this load; a null value removes it. */
    fun setParameter(key: String, value: Any?)
    fun loadSourceAd()

    /**
     * Initialize bidding request and collects bidding signal to callback.
     */
    fun initAndCollectSignals(callback: MediationAdSignalCallback)


    /**
     * Initialize and load a Mediation ad.
     */
    fun initAndLoadAd(callback: MediationAdLoadCallback)
}
