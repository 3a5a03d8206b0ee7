/*
 * A load starts with load or loadFrom. The request then calls back through a LoadCallbackProxy
 * into onLoaded or onLoadFailed, which act only if that proxy is still the current one.
 * stopLoading or a new load replaces the proxy, and so silences older loads. The shown ad then
 * reports clicks, impressions and show failures through the MediationAdListener methods, and
 * subclasses turn these into the app's callbacks on the main thread.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.mediation.MediationConfig
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.base.CASHandler

/**
 * Loads ads of one format for one casId through the mediation, holds the loaded ad and its
 * impression, and turns the shown ad's events into the app's callbacks.
 */
internal abstract class AdController(
    context: Context?,
    @JvmField val request: AdRequest
) : MediationAdListener {

    @Volatile
    @JvmField
    var loadedAd: MediationAd? = null

    @Volatile
    @JvmField
    var currentImpression: AdImpression? = null

    /** Load again after a show and when enabled. */
    @JvmField
    var autoLoad = false

    @JvmField
    var impressionListener: OnAdImpressionListener? = null

    /** Callback of the running load; results of older loads are dropped. */
    @Volatile
    private var proxy: LoadCallbackProxy? = null

    init {
        context?.let { CASServices.initContext(it) }
    }

    override val logTag: String
        get() = request.format.label

    override val contextService: ContextService
        get() = CASServices.contextService

    val contentInfo: AdContentInfo?
        get() = currentImpression

    /**
     * False when there is no ad, as well as when the ad has expired.
     */
    fun isLoaded(): Boolean = loadedAd?.isExpired == false

    open fun load(context: Context?) {
        context?.let { CASServices.initContext(it) }
        // Passing true cancels the running load but keeps the loaded ad until the new load
        // replaces it.
        stopLoading(true)
        // The request is reset to the main source with no unit, floor or bid response, so state
        // left by a previous bid or direct source does not carry into this load.
        request.unitId = ""
        request.floor = 0.0
        request.bidResponse = null
        request.setSourceId(AdNetwork.MAIN)
        val proxy = LoadCallbackProxy(this)
        proxy.waitMainAdapter = true
        this.proxy = proxy
        request.initAndLoadAd(proxy)
    }

    /** Loads into the request again from [loader], as a continuation of the failed load. */
    fun loadFrom(loader: MediationAdLoaderWork) {
        val proxy = LoadCallbackProxy(this)
        this.proxy = proxy
        // Unlike load, this keeps the request's unit, floor and source, and only replaces its
        // callback.
        request.setLoadCallback(proxy)
        loader.loadAd(request)
    }

    fun setAutoloadEnabled(enabled: Boolean) {
        autoLoad = enabled
        // A null proxy means no load is running, so enabling never starts a second one.
        if (enabled && proxy == null && !isLoaded()) load(null)
    }

    /** The settings' interval between impressions ("interval", seconds) that is left. */
    fun getWaitMillis(): Long {
        val config = CASServices.findMainAdapter(request.casId)?.config ?: return 0L
        val interval = config.getIntParameter("interval", 0)
        if (interval <= 0) return 0L
        // Example: an interval of 30 and a last impression 10000 ms ago gives 20000 ms. Once the
        // interval has passed, the value is negative.
        return CASServices.impressionTracker.lastImpressionMillis + interval * 1000L -
                System.currentTimeMillis()
    }

    internal fun onLoaded(source: LoadCallbackProxy, ad: MediationAd) {
        // An ad from a replaced or stopped load is destroyed here, since the controller does not
        // keep it.
        if (source !== proxy) {
            ad.destroy()
            return
        }
        proxy = null
        val old = loadedAd
        loadedAd = ad
        // The previous ad is destroyed, unless the same ad is delivered again.
        if (old != null && old !== ad) old.destroy()
        currentImpression = AdImpression(ad, request.format, request.casId)
        CASHandler.main { notifyLoaded(ad) }
    }

    internal fun onLoadFailed(source: LoadCallbackProxy, error: AdError) {
        if (source !== proxy) return
        proxy = null
        onLoadFailed(error)
    }

    open fun onLoadFailed(error: AdError) {
        CASHandler.main { notifyLoadFailed(error) }
    }

    abstract fun notifyLoaded(ad: MediationAd)

    abstract fun notifyLoadFailed(error: AdError)

    abstract fun notifyClicked(ad: MediationAd)

    abstract fun notifyImpression(impression: AdImpression)

    abstract fun onShowFailed(ad: MediationAd, error: AdError)

    /** Swaps the request to a direct source when the settings call for it. */
    open fun prepareDirect(config: MediationConfig): Boolean = false

    /**
     * Stops the running load. Without [ignoreCallback] the loaded ad's use is over too (it was
     * shown, failed to show or is destroyed).
     */
    open fun stopLoading(ignoreCallback: Boolean) {
        proxy = null
        // Clearing the callback detaches the request, so an answer that comes later does not reach
        // any proxy.
        request.setLoadCallback(null)
        request.cancelJob()
        if (!ignoreCallback) release(true)
    }

    /** Destroys the loaded ad; [keepInfo] keeps its impression as [contentInfo]. */
    fun release(keepInfo: Boolean) {
        val ad = loadedAd
        // The field is cleared before destroy runs, so readers of loadedAd do not get the ad being
        // destroyed.
        loadedAd = null
        if (!keepInfo) currentImpression = null
        ad?.destroy()
    }

    override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        onShowFailed(ad, error)
    }

    override fun onAdClicked(ad: MediationAd) {
        currentImpression?.trackClick(ad)
        CASHandler.main { notifyClicked(ad) }
    }

    override fun onAdImpression(ad: MediationAd) {
        val impression = currentImpression ?: return
        // Notifies only when trackBilling returns true for this ad; with no current impression,
        // the event is dropped.
        if (impression.trackBilling(ad)) {
            CASHandler.main { notifyImpression(impression) }
        }
    }

    override fun onUserEarnedReward(ad: MediationAd) {
    }

    override fun requireUIContext(ad: MediationAd): Activity? =
        CASServices.activityTracker.lastActivity.reference?.get()
}
