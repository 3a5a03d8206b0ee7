/*
 * Runs one mediation ad-unit request from adapter choice to result: it picks the adapter and unit
 * id, starts the adapter, then either collects bidding signals or loads an ad, and reports back to
 * callbacks held only through weak references. initAndCollectSignals or initAndLoadAd stores a
 * callback and calls _initAdapter. That method resolves the unit id and builds the adapter init,
 * and the adapter answers through onInitAdSuccess or onInitAdFailure. onInitAdSuccess takes the
 * signal path if a signal callback is still reachable, else loadSourceAd, which moves to the UI or
 * IO thread and runs loadWithAgent. Results come back through onSuccess, onAdLoaded or onFailure,
 * and each clears its callback, so later results are only logged, or the ad is destroyed.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log
import com.velvovik.internal.ExceptionText
import com.velvovik.internal.WeakValue
import com.velvovik.internal.mediation.AdSourceConfig
import com.velvovik.internal.mediation.AdapterPlaceholders
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.internal.services.CASServices
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.api.MediationInitAdCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdSignalRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import okhttp3.Request
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Abstract request shared by the ad formats; subclasses add the format-specific request interfaces
 * that the forBannerAd, forScreenAd and forNativeAd casts and the format.value switches rely on.
 */
internal abstract class AdRequest(
    format: AdFormat,
    casId: String
) : AdDescriber(casId),
    MediationAdUnitRequest,
    MediationInitAdCallback,
    MediationAdSignalRequest,
    MediationMutableAdUnitRequest {

    /**
     * Set by setSourceId or setAdapter; null makes init and load fail through
     * onMissingRequiredInfo.
     */
    @JvmField
    var adapter: MediationAdapterBase? = null

    /**
     * Holds a WeakReference, so a callback that has been garbage collected reads as null and the
     * load is treated as lost.
     */
    @JvmField
    val loadCallbackRef = WeakValue<MediationAdLoadCallback>(null)
    /**
     * While this resolves to a live callback, onInitAdSuccess and onFailure take the signal path
     * instead of the load path.
     */
    @JvmField
    val signalCallbackRef = WeakValue<MediationAdSignalCallback>(null)

    @JvmField
    var format: AdFormat = format

    override fun getFormat(): AdFormat = format

    /**
     * Empty means not resolved yet; _initAdapter and resolveUnitId fill it from parameters or from
     * unitLabel.
     */
    @JvmField
    var unitId: String = ""

    override fun getUnitId(): String = unitId

    /**
     * Also used in onAdLoaded as the fallback costPerMille for content that reports no price.
     */
    @JvmField
    var floor: Double = 0.0

    override fun getFloor(): Double = floor

    /**
     * When non-null, getOrCreateLoader skips the agent path, and onAdLoaded uses revenue precision
     * 1 instead of 2.
     */
    @JvmField
    var bidResponse: String? = null

    override fun getBidResponse(): String? = bidResponse

    override val logTag: String get() {
        // Built as the callback's tag, or the format label if there is no callback, then " > ",
        // then the adapter tag or "(Adapter not set)".
        return (getLoadCallback()?.logTag ?: format.label) + " > " + (adapter?.logTag ?: "(Adapter not set)")
    }

    override fun forBannerAd(): MediationBannerAdRequest {
        // A plain cast, so it throws ClassCastException if the concrete subclass does not
        // implement the banner request.
        return this as MediationBannerAdRequest
    }

    override fun forScreenAd(): MediationScreenAdRequest {
        return this as MediationScreenAdRequest
    }

    override fun forNativeAd(): MediationNativeAdRequest {
        return this as MediationNativeAdRequest
    }


    /** Mutable implementation **/

    override fun setFormat(format: AdFormat) {
        this.format = format
    }

    override fun setUnitId(unitId: String) {
        this.unitId = unitId
    }

    override fun setBidResponse(bidResponse: String?) {
        this.bidResponse = bidResponse
    }

    override fun setFloor(floor: Double) {
        this.floor = floor
    }

    override fun setSourceId(sourceId: Int) {
        // The MAIN source always takes the shared main ad data and the main adapter for this
        // casId.
        if (sourceId == AdNetwork.MAIN) {
            adData = MediationConstants.mainAdData
            adapter = CASServices.getOrCreateMainAdapter(context, casId)
            return
        }

        adapter?.config?.let {
            // Choosing the same source again keeps the current adapter and adData.
            if (it.sourceId == sourceId) return
        }

        // A new source clears adData, and the adapter comes from the lookup by source id.
        adData = null
        adapter = CASServices.adapterLookup.lookup(sourceId)
    }

    override fun getUnitId(key: String, required: Boolean, isMediumRect: Boolean): String? {
        // An already resolved unitId answers only the key "id"; other keys always read parameters.
        if (unitId.isNotEmpty() && key == "id") return unitId

        // Reads the parameter format.field + "_" + key, with "mrec" appended only for
        // MEDIUM_RECTANGLE when isMediumRect is set.
        var fullKey = format.field + '_' + key
        if (isMediumRect && format == AdFormat.MEDIUM_RECTANGLE) {
            fullKey += "mrec"
        }

        val result = getStrParameter(fullKey)
        if (!result.isNullOrEmpty())
            return result
        // A missing required id reports a configuration error through onFailure, yet still returns
        // null to the caller.
        if (required) {
            onFailure(
                AdError(
                    AdError.CODE_CONFIGURATION_ERROR,
                    "Required ${format.label} Unit Id not set for key '$key'"
                )
            )
        }
        return null
    }

    fun setLoadCallback(value: MediationAdLoadCallback?) {
        // Passing null clears the reference, so later results find no load callback.
        loadCallbackRef.reference = if (value != null) WeakReference(value) else null
    }

    fun getLoadCallback(): MediationAdLoadCallback? = loadCallbackRef.reference?.get()

    override fun initAndCollectSignals(callback: MediationAdSignalCallback) {
        // The signal callback is stored before init, so onInitAdSuccess will collect signals
        // rather than load.
        signalCallbackRef.reference = WeakReference(callback)
        _initAdapter()
    }

    override fun initAndLoadAd(callback: MediationAdLoadCallback) {
        // The signal reference is left as it is here, so a live signal callback left from earlier
        // would still take priority in onInitAdSuccess.
        setLoadCallback(callback)
        _initAdapter()
    }

    fun onMissingRequiredInfo() {
        // The message shows which part is missing: "Adapter(true)" means the adapter is null, and
        // "Data(true)" means adData is null.
        onFailure(
            ShowException(
                "Not set required info to load ad:"
                        + " Adapter(${adapter == null})"
                        + " Data(${adData == null})"
                        + " ",
                Error()
            )
        )
    }

    fun onFormatNotImplemented() {
        onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Format not implemented"))
    }

    /**
     * Looks up the "unit" key for MINTEGRAL and "rtb" for every other source; on success it also
     * sets unitId, and it may switch format.
     */
    fun hasUnitIdForSource(source: AdSourceConfig) = resolveUnitId(
        source,
        if (source.sourceId == AdNetwork.MINTEGRAL) "unit" else "rtb"
    )

    fun resolveUnitId(source: AdSourceConfig, key: String): Boolean {
        // Ad-view formats first try a native unit id, "_<key>" then "_id"; finding one turns this
        // request into a NATIVE request.
        if (format.isAdView) {
            val nativeUnitId = getStrParameter(format.field + '_' + AdFormat.NATIVE.field + '_' + key)
                    ?: getStrParameter(format.field + '_' + AdFormat.NATIVE.field + "_id")
            if (nativeUnitId != null) {
                format = AdFormat.NATIVE
                unitId = nativeUnitId
                return true
            }
        }
        var customKey = key
        if (format == AdFormat.MEDIUM_RECTANGLE) {
            // Some sources use a separate unit for medium rectangle by default
            if (source.getIntParameter("uniq_mrec", when (source.sourceId) {
                    1, 6, 11, 16, 24, 19, 20 -> 1

                    else -> 0
                }) == 1
            ) {
                customKey += "mrec"
            }
        }
        // Only a parameter that is present sets unitId; when none is found, unitId and format keep
        // their values.
        getStrParameter(format.field + '_' + customKey)?.let {
            unitId = it
            return true
        }
        return false
    }

    /**
     * Checks the adapter, resolves a unit id for non-main adapters, then builds and starts the
     * adapter init, which answers through onInitAdSuccess or onInitAdFailure.
     */
    fun _initAdapter() {
        val adapter = adapter
        if (adapter == null) {
            onMissingRequiredInfo()
            return
        }

        // The unavailable placeholder adapter fails at once with an internal error.
        if (adapter === AdapterPlaceholders.unavailable) {
            onFailure(AdError(AdError.CODE_INTERNAL_ERROR))
            return
        }

        // Runs only when no unit id is set yet; the main adapter never needs one.
        if (unitId.isEmpty() && adapter !is MainAdAdapter) {
            val source = adapter.config
            val sourceId = source.sourceId
            // Sources without a key use the unit label as unit id
            val defaultKey: String? = when (sourceId) {
                2, 7, 13, 26, 31, 33 -> null

                23 -> "unit"

                else -> "id"
            }
            // For sources without a key, the request's unitLabel becomes the unit id.
            if (defaultKey == null) {
                unitId = unitLabel
            } else {
                // Some sources also have their own parameter key, which is tried before the
                // default key.
                val networkKey: String? = when (sourceId) {
                    0 -> "AdUnit"

                    1, 4, 10 -> "PlacementID"

                    5 -> "zoneID"

                    else -> null
                }
                // Example: source 5 tries "zoneID" first and then "id"; if both are missing, the
                // error names "zoneID", because networkKey wins in the message.
                if ((networkKey == null || !resolveUnitId(source, networkKey)) &&
                    !resolveUnitId(source, defaultKey)
                ) {
                    onFailure(
                        AdError(
                            AdError.CODE_CONFIGURATION_ERROR,
                            "Required ${format.label} Unit Id not set for key '${networkKey ?: defaultKey}'"
                        )
                    )
                    return
                }
            }
        }

        try {
            // A null builder ends the method without calling onFailure or any callback.
            val builder = adapter.config.newInitBuilder(casId, this) ?: return
            // adData is copied into the adapter config before init, so the adapter sees this
            // request's data.
            adapter.config.adData = adData
            // Each extra parameter is forwarded to the init builder under its own key.
            extraParams?.forEach {
                builder.addParameter(it.key, it.value)
            }
            builder.buildAndInit()
        } catch (e: Throwable) {
            // Any throwable from building or init is reported as a load or signal failure.
            onFailure(ShowException("Initialize adapter exception", e))
        }
    }

    /**
     * Called after init succeeds with no signal callback; it starts the actual load on the thread
     * the adapter config asks for.
     */
    override fun loadSourceAd() {
        val adapter = adapter

        if (adapter == null) {
            onMissingRequiredInfo()
            return
        }

        val callback = getLoadCallback()
        // A lost callback ends the load without any failure callback; it is only counted in the
        // main adapter's failure tracker.
        if (callback == null) {
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: Callback lost due loading process"
            )
            recordFailure(null)
            return
        }

        when {
            // Wait main adapter initialization
            adapter is MainAdAdapter &&
                    callback is LoadCallbackProxy &&
                    callback.waitMainAdapter -> {
                // A LoadCallbackProxy waiting for the main adapter gets it set on a later handler
                // turn, the callback is re-registered and init runs again, instead of loading now.
                if (CAS.settings.debugMode) Log.println(
                    Log.VERBOSE, "CAS.AI",
                    "${callback.logTag}: Restart load process after Main adapter initialized"
                )
                CASHandler.post {
                    callback.setMainAdapter(adapter)
                    setLoadCallback(callback)
                    _initAdapter()
                }
                return
            }
        }

        // Failures thrown by loadWithAgent are caught here, because the runnable runs on another
        // thread.
        val loadAdSource = Runnable {
            try {
                loadWithAgent(adapter, null)
            } catch (e: Throwable) {
                onFailure(ShowException("Load source ad failed", e))
            }
        }

        // Bit mask of formats loaded on the UI thread
        if ((adapter.config.getIntParameter("in_ui_load", 0) and format.bit)
            == format.bit
        ) {
            // Example: in_ui_load 6 with a format bit of 4 gives 6 and 4 = 4, so the load runs on
            // the main thread; the default 0 always sends it to IO.
            CASHandler.main(loadAdSource)
        } else {
            CASHandler.postIO(loadAdSource)
        }
    }

    /** Signals **/

    fun _collectSignals(callback: MediationAdSignalCallback) {
        // Collects bidding signals on the thread chosen by "in_ui_signals"; with no usable adapter
        // the callback fails at once with NOT_INITIALIZED.
        val adapter = adapter
        if (adapter == null || adapter === AdapterPlaceholders.unavailable) {
            callback.onSignalAdFailure(AdError.NOT_INITIALIZED)
            return
        }
        val collectSignals = Runnable {
            // The callback is stored again inside the runnable, because onFailure or onSuccess may
            // have cleared it before this runs.
            signalCallbackRef.reference = WeakReference(callback)
            startTime = System.currentTimeMillis()
            if (CAS.settings.debugMode) Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Collect signals [${unitId}]"
            )
            try {
                adapter.collectSignals(this)
                // If the adapter has not answered by the time collectSignals returns, cancelJob is
                // called first and this request is then posted on the handler with a 3,000 ms
                // delay.
                if (signalCallbackRef.reference?.get() != null) {
                    cancelJob()
                    CASHandler.post(3_000, this)
                }
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                onFailure(ShowException("Collect signals exception", e))
            }
        }
        // Only the exact value 1 moves signal collection to the main thread; any other value uses
        // IO.
        if (adapter.config.getIntParameter("in_ui_signals", 0) == 1) {
            CASHandler.main(collectSignals)
        } else {
            CASHandler.postIO(collectSignals)
        }
    }

    override fun onInitAdSuccess() {
        // The adapter's init answer is routed by which callback is still reachable: signals first,
        // otherwise load.
        val signalCallback = signalCallbackRef.reference?.get()
        if (signalCallback != null) {
            _collectSignals(signalCallback)
        } else {
            loadSourceAd()
        }
    }

    override fun onInitAdFailure(error: AdError) {
        onFailure(error)
    }

    override fun onFailure(error: AdError) {
        // A signal failure clears the signal reference before notifying, and returns without
        // touching the load callback.
        val signalCallback = signalCallbackRef.reference?.get()
        if (signalCallback != null) {
            super.onFailure(error)
            signalCallbackRef.reference = null
            try {
                signalCallback.onSignalAdFailure(error)
            } catch (e: Throwable) {
                // Exceptions thrown by the callback are only logged, so the adapter never sees
                // them.
                val desc = ExceptionText.describe(e, StringBuilder(": "))
                Log.println(
                    Log.ERROR, "CAS.AI", "$logTag: Signal failure" + desc
                )
                return
            }
            return
        }

        super.onFailure(error)

        val callback = getLoadCallback()
        // With no load callback left, the failure is only logged and counted.
        if (callback == null) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Ad load failure after request completed"
            )
            recordFailure(null)
            return
        }

        // A timeout keeps the load callback registered, so a late onAdLoaded can still deliver to
        // it; any other error clears it.
        if (error.code != AdError.CODE_TIMEOUT) {
            setLoadCallback(null)
        }

        extraParams?.apply {
            // The loss URL is removed so it fires at most once, and it is skipped while it still
            // holds the unexpanded ${AUCTION_LOSS} macro.
            remove("cas_loss_url")?.toString()?.let {
                if (it.contains("\${AUCTION_LOSS}")) return@let
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI",
                        "$logTag: Loss notice on load content failed"
                    )
                }
                // The loss notice is sent on the IO thread as an HTTP request.
                CASHandler.postIO(HttpRequestTask(Request.Builder().url(it), this@AdRequest, null))
            }
        }

        try {
            val data = adData
            // Configuration errors are prefixed with the source's display name, or with sourceName
            // for CUSTOM sources, when adData is known.
            if (data != null && error.code == AdError.CODE_CONFIGURATION_ERROR) {
                val name = if (data.sourceId == AdNetwork.CUSTOM) data.sourceName else AdNetwork.getDisplayName(data.sourceId)
                callback.onAdLoadFailure(
                    this,
                    AdError(error.code, "${name} ${error.message}")
                )
            } else {
                callback.onAdLoadFailure(this, error)
            }
        } catch (e: Throwable) {
            val desc = ExceptionText.describe(e, StringBuilder(": "))
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: Load failure" + desc
            )
        }
    }

    override fun onSuccess(signalsData: String) {
        // Signals reached the caller, so the scheduled job is cancelled before the callback is
        // looked up.
        cancelJob()
        val callback = signalCallbackRef.reference?.get()
        if (callback != null) {
            // The reference is cleared before the callback runs, so a repeated success finds no
            // callback and only logs a warning.
            signalCallbackRef.reference = null
            if (CAS.settings.debugMode) Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Signals [${elapsedMillis()} ms]: $signalsData"
            )
            try {
                callback.onSignalAdSuccess(signalsData)
            } catch (e: Throwable) {
                val desc = ExceptionText.describe(e, StringBuilder(": "))
                Log.println(
                    Log.ERROR, "CAS.AI", "$logTag: Signal success" + desc
                )
                return
            }
        } else {
            Log.println(
                Log.WARN, "CAS.AI",
                "$logTag: Collect signals success but callback is not set"
            )
        }
    }

    fun setAdapter(value: MediationAdapterBase?) {
        adapter = value
    }

    fun getAdapter(): MediationAdapterBase? = adapter

    /**
     * Fills fields the loaded content left unset: an empty unitId only on MediationAdBase, and the
     * MAIN source id replaced by adData's source or the adapter config's source.
     */
    fun prepareAd(content: MediationAd) {
        if (content.unitId.isEmpty() && content is MediationAdBase) {
            content.unitId = unitId
        }
        if (content.sourceId == AdNetwork.MAIN) {
            val data = adData
            if (data != null) {
                content.sourceId = data.sourceId
                if (data.sourceId == AdNetwork.CUSTOM) {
                    content.sourceName = data.sourceName
                }
            } else {
                adapter?.let {
                    content.sourceId = it.config.sourceId
                }
            }
        }
    }

    abstract fun handleRequest(request: MediationAdUnitRequest)

    /**
     * Accepts every request by default; subclasses may refuse some.
     */
    open fun isRequestAccepted(request: AdRequest): Boolean = true

    /**
     * Tries the agent path first, only for MediationAdapter with adData and no bidResponse; if
     * that gives no agent, it asks the adapter's format-specific loadAd.
     */
    open fun getOrCreateLoader(adapter: MediationAdapterBase): MediationAdLoader? {
        var agent: MediationAgent? = null
        if (adapter is MediationAdapter) {
            val data = adData
            if (bidResponse == null && data != null) {
                try {
                    // Values 0 and 6 cast this request to MediationBannerAdRequest for its adSize,
                    // and value 5 always uses AdSize.MEDIUM_RECTANGLE.
                    agent = when (format.value) {
                        0 -> adapter.initBanner(
                            data,
                            (this as MediationBannerAdRequest).adSize
                        )

                        5 -> adapter.initBanner(data, AdSize.MEDIUM_RECTANGLE)


                        1 -> adapter.initInterstitial(data)

                        2 -> adapter.initRewarded(data)

                        6 -> {
                            adapter.initBanner(data, (this as MediationBannerAdRequest).adSize)
                        }

                        else -> null
                    }
                } catch (e: NotImplementedError) {
                } catch (e: Throwable) {
                    // NotImplementedError is ignored and other throwables are only logged in debug
                    // mode; both fall through to loadAd below.
                    if (CAS.settings.debugMode) Log.println(
                        Log.DEBUG, "CAS.AI", "$logTag: (Obsolete) Create agent failed: $e"
                    )
                }
            }
        }
        if (agent != null) return agent
        return when (format.value) {
            0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
            1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
            2 -> adapter.loadAd(this as MediationRewardedAdRequest)
            3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
            4 -> adapter.loadAd(this as MediationNativeAdRequest)
            else -> {
                // Unknown format values report a configuration error and return a null loader.
                onFormatNotImplemented()
                null
            }
        }
    }

    /**
     * Counts a failure on the main adapter for this casId; if there is no main adapter, nothing is
     * recorded.
     */
    fun recordFailure(error: AdError?) {
        CASServices.findMainAdapter(casId)?.let { main ->
            val index = if (format.isAdView) 0 else format.value
            var stats = main.failureTrackers[index]
            if (stats == null) {
                stats = LoadFailureTracker()
                main.failureTrackers[index] = stats
            }
            stats.record(this, error)
        }
    }

    /**
     * Gets a loader, or uses the given agent, notifies onAdLoadBegin, then runs the loader's work
     * step on this thread and its UI step on the main thread.
     */
    fun loadWithAgent(adapter: MediationAdapterBase, agent: MediationAgent?) {
        val callback = getLoadCallback()
        if (callback == null) {
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: Callback lost due loading process"
            )
            recordFailure(null)
            return
        }

        if (CAS.settings.debugMode) {
            val size = if (format.isAdView) ((this as MediationBannerAdRequest).adSize).toString() else ""
            // Example: a floor of 1.5 shows as "$" followed by 1.5 formatted by formatForPrice.
            val floor = "${'$'}${CASServices.formatForPrice.format(this.floor)}"
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: " +
                        "Load Ad $size[$unitId; $floor; " +
                        "${bidResponse?.let { it.take(50) + "..." } ?: ""}]"
            )
        }

        // Start point for elapsedMillis in the later success logs.
        startTime = System.currentTimeMillis()

        val loader = agent ?: try {
            getOrCreateLoader(adapter)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onFailure(ShowException("Adapter loader exception", e))
            return
        }

        // Called before the null check, so the callback also sees a null loader.
        callback.onAdLoadBegin(this, loader)

        if (loader == null) {
            return
        }

        // Loader objects that are ads themselves get their unit and source fields filled before
        // loading.
        if (loader is MediationAd) {
            prepareAd(loader)
        }

        // A loader may be both work and UI; if the work step throws, the UI step never runs.
        if (loader is MediationAdLoaderWork) {
            try {
                loader.loadAd(this)
            } catch (e: ActivityNotFoundException) {
                onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
                return
            } catch (e: Throwable) {
                onFailure(ShowException("Loader Work exception", e))
                return
            }
        }

        if (loader is MediationAdLoaderUI) {
            // The UI step is always handed to the main thread, even when the current thread is
            // already main.
            CASHandler.main { loadUi(loader) }
        }
    }

    /**
     * Runs the UI loading step, turning a missing Activity into an internal error and any other
     * throwable into a load failure.
     */
    private fun loadUi(loader: MediationAdLoader) {
        try {
            (loader as MediationAdLoaderUI).loadAdUI(this)
        } catch (e: ActivityNotFoundException) {
            onFailure(AdError(AdError.CODE_INTERNAL_ERROR, "Required context (Activity) not found"))
        } catch (e: Throwable) {
            onFailure(ShowException("Loader UI exception", e))
        }
    }

    /**
     * Delivers loaded content: merges extra parameters into it, fills its fields, and sets a
     * fallback price before calling onAdLoadSuccess.
     */
    fun onAdLoaded(request: MediationAdUnitRequest?, content: MediationAd) {
        val defaultLabel = unitLabel
        extraParams?.apply {
            (remove("cas_bid_crid") as? String)?.let {
                // The bid creative id is removed from the extras and used only when the content
                // has no creative id yet.
                if (content.creativeId == null) {
                    content.creativeId = it
                }
            }
            // Remaining extras are merged into the content's existing extras, or copied into a new
            // HashMap with the unit label.
            if (isNotEmpty()) {
                var applied = false

                content.extras?.let {
                    forEach { (key, value) -> it.setParameter(key, value) }
                    applied = true
                }
                if (!applied) {
                    content.extras = AdUnitExtras(HashMap(this), defaultLabel)
                }
            }
        }

        if (content !is MediationAdBid) {
            // Non-bid content with no extras still gets extras that carry the unit label, if the
            // label is not empty.
            if (content.extras == null && defaultLabel.isNotEmpty()) {
                content.extras = AdUnitExtras(null, defaultLabel)
            }
        }

        cancelJob()

        val callback = getLoadCallback()
        // Content that arrives after the callback was cleared is destroyed rather than delivered.
        if (callback == null) {
            val sourceName = if (content.sourceId == AdNetwork.CUSTOM)
                content.sourceName else AdNetwork.getDisplayName(content.sourceId)
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag > $sourceName: " +
                        "Ad loaded after request completed. " +
                        "Ad destroying cause request callback not set."
            )
            try {
                content.destroy()
            } catch (e: Throwable) {
                val desc = ExceptionText.describe(e, StringBuilder(": "))
                Log.println(Log.ERROR, "CAS.AI", "$logTag: On Destroy" + desc)
                return
            }
            return
        }

        prepareAd(content)

        if (content.costPerMille == 0.0 &&
            content.revenuePrecision != 0
            && content !is MediationAdBid
        ) {
            // Example: floor 1.5 and no bidResponse give costPerMille 1.5 with precision 2; with a
            // bidResponse the precision is 1. Content that reports precision 0 is left as it is.
            content.costPerMille = floor
            content.revenuePrecision = if (bidResponse == null) 2 else 1
        }

        if (CAS.settings.debugMode) {
            val sourceName = if (content.sourceId == AdNetwork.CUSTOM) content.sourceName else
                AdNetwork.getDisplayName(content.sourceId)
            val isBid = content is MediationAdBid
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag > $sourceName: " +
                        (if (isBid) "Bid " else "Content loaded ") +
                        "${'$'}${CASServices.formatForPrice.format(content.costPerMille)} [${elapsedMillis()} ms]"
            )
        }

        // Cleared before delivery, so a second onAdLoaded for this request takes the destroy
        // branch.
        setLoadCallback(null)
        callback.onAdLoadSuccess(request ?: this, content)
    }
}
