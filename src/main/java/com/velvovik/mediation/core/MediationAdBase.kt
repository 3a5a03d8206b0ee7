/*
 * Default MediationAd that keeps every exposed field in a plain mutable property, so subclasses
 * only add network behavior. destroy drops just the listener.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.content.AdUnitExtras
import com.velvovik.mediation.api.MediationAdListener

/**
 * Base of the networks' ads. The default source id 33 is replaced by the request's source when the
 * ad is loaded, and an empty unit id by the request's.
 */
open class MediationAdBase @JvmOverloads constructor(
    private var sourceId: Int = AdNetwork.MAIN,
    private var unitId: String = ""
) : MediationAd {
    private var sourceName: String? = null
    private var creativeId: String? = null
    private var extras: AdUnitExtras? = null
    private var costPerMille = 0.0
    /**
     * Starts at 2, a floor price on the MediationAd scale, while costPerMille stays 0.0 until the
     * network sets its price.
     */
    private var revenuePrecision = 2
    private var listener: MediationAdListener? = null

    override fun getSourceId(): Int = sourceId
    override fun setSourceId(sourceId: Int) {
        this.sourceId = sourceId
    }

    override fun getSourceName(): String? = sourceName
    override fun setSourceName(sourceName: String?) {
        this.sourceName = sourceName
    }

    override fun getUnitId(): String = unitId
    /**
     * Not part of MediationAd, so only code holding this class can replace the unit id.
     */
    fun setUnitId(unitId: String) {
        this.unitId = unitId
    }

    override fun getCreativeId(): String? = creativeId
    override fun setCreativeId(creativeId: String?) {
        this.creativeId = creativeId
    }

    override fun getExtras(): AdUnitExtras? = extras
    override fun setExtras(extras: AdUnitExtras?) {
        this.extras = extras
    }

    override fun getCostPerMille(): Double = costPerMille
    override fun setCostPerMille(costPerMille: Double) {
        this.costPerMille = costPerMille
    }

    override fun getRevenuePrecision(): Int = revenuePrecision
    override fun setRevenuePrecision(revenuePrecision: Int) {
        this.revenuePrecision = revenuePrecision
    }

    override fun getListener(): MediationAdListener? = listener
    override fun setListener(listener: MediationAdListener?) {
        this.listener = listener
    }

    /**
     * The base ad never expires unless a subclass overrides this.
     */
    override fun isExpired(): Boolean = false

    override fun destroy() {
        // Only the listener is dropped; the price and ids stay readable after destroy.
        listener = null
    }
}
