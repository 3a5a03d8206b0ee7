/*
 * Base of every network adapter. Subclasses override initAdapter, collectSignals and the loadAd
 * overload of each format they support, and the defaults answer everything else at once with a
 * configuration error.
 */
package com.velvovik.mediation.core

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.mediation.AdSourceConfig
import com.velvovik.internal.mediation.AdapterInitBuilder
import com.velvovik.mediation.DebugUnit

/**
 * A network joined to the mediation, one instance per source id. Requests init it once through
 * [initAdapter], then ask it for a loader of their format.
 */
abstract class MediationAdapterBase(sourceId: Int) : DebugUnit {

    /**
     * AdapterLookup registers an adapter under config.sourceId, so an overriding config decides
     * its key.
     */
    open val config: AdSourceConfig = AdSourceConfig(sourceId, this)

    /**
     * This adapter's log lines carry the network's display name.
     */
    override val logTag: String
        get() = AdNetwork.getDisplayName(config.sourceId)

    /**
     * Starts the network SDK with the source's settings ([AdSourceConfig.getValue], and
     * [AdSourceConfig.adData]); ends with [AdapterInitBuilder.onSuccess] or
     * [AdapterInitBuilder.onFailure]. Networks without an init step are ready at once.
     */
    open fun initAdapter(init: AdapterInitBuilder) {
        init.onSuccess()
    }

    /**
     * A network without bidding signals fails here at once, so the request gets its answer
     * immediately.
     */
    open fun collectSignals(request: MediationAdSignalRequest) {
        request.onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Signals not implemented"))
    }

    open fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = notImplemented(request)

    open fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = notImplemented(request)

    open fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = notImplemented(request)

    open fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = notImplemented(request)

    open fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = notImplemented(request)

    open fun getSDKVersion(): String = ""

    private fun notImplemented(request: MediationAdUnitRequest): MediationAdLoader? {
        request.onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Format not implemented"))
        // The request is failed and null is returned, so the caller gets both the failure and no
        // loader.
        return null
    }
}
