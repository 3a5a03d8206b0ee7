/*
 * Tracks one shown mediated ad as a revenue-bearing impression and exposes its price, source and
 * session totals through the content-info interface. Construction computes the CPM and source from
 * the first ad and fires the first listener event. trackShown, trackClick, trackBilling and
 * trackReward each act at most once per instance, guarded by bits in a private flag mask.
 * trackBilling refreshes the price from the incoming ad, updates session depth and revenue, and
 * posts reportImpression. reportImpression saves the totals, forwards revenue to external services
 * according to settings flags, and logs a summary line.
 */
package com.velvovik.internal.content

import android.content.Context
import android.os.Build
import android.util.Log

import com.velvovik.internal.ExceptionText
import com.velvovik.internal.LogUtils
import com.velvovik.internal.ReflectionUtils
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.internal.services.CASServices
import com.velvovik.internal.services.IssueReport
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS

import kotlin.math.roundToLong

import org.json.JSONObject

/**
 * Holds the ad's current price and source. These fields are mutable because trackShown and
 * trackBilling overwrite them from later ads of the same impression.
 */
internal class AdImpression(ad: MediationAd, override val format: AdFormat, val casId: String) :
    AdStatusHandler, AdContentInfo, DebugUnit {

    /**
     * Resolved once per instance from casId. Its revenueSettings drive calculateCpm and the
     * reporting branches, and its listener receives the numbered events.
     */
    val adapter: MainAdAdapter = CASServices.getOrCreateMainAdapter(null, casId)
    /**
     * Bit mask of FLAG_* values. markFlag sets bits and never clears them, so each tracked event
     * fires at most once per instance.
     */
    private var flags = 0

    override var revenuePrecision = ad.revenuePrecision
    override var sourceId: Int = AdNetwork.MAIN
    override var sourceUnitId: String = ad.unitId
    override var creativeId: String? = ad.creativeId
    override var network = ""

    override var cpm = 0.0
    /**
     * Per-impression revenue in dollars, derived from the price per thousand: a cpm of 1.235 gives
     * 0.001235.
     */
    override val revenue: Double
        get() = cpm / 1000.0

    // Optional suffix appended to the source name in reports
    val suffix = MediationConstants.networkSuffix(ad)
    override val logTag: String
        get() = format.label

    /**
     * The property initializers above run first, so revenuePrecision and adapter are ready when
     * calculateCpm reads them. updateSource then replaces the default MAIN source id with the ad's
     * real source.
     */
    init {
        calculateCpm(ad)
        updateSource(ad)
        adapter.listener.onAdEvent(2, format, ad)
        CASServices.adTracker().onAdShown(ad)
    }

    override fun getImpressionDepth() = CASServices.impressionDepth

    override fun getLifetimeRevenue(): Double = getRevenueTotal()

    /**
     * impressionRevenue is kept in millionths of a dollar, because trackBilling adds cpm * 1000
     * rounded. So 1235 units convert back to 0.001235.
     */
    override fun getRevenueTotal() = CASServices.impressionRevenue.toDouble() / 1_000_000

    /**
     * Maps the internal precision codes to the public scale: exact gives 1, undisclosed gives 2,
     * and floor, estimated or any other code gives 0.
     */
    override fun getPriceAccuracy(): Int = when (revenuePrecision) {
        PRECISION_UNDISCLOSED -> 2
        PRECISION_EXACT -> 1
        else -> 0
    }

    /**
     * Format values 0, 5 and 6 all count as banner-type ad views, and unknown values fall back to
     * None.
     */
    override fun getAdType() = when (format.value) {
        0, 5, 6 -> AdType.Banner
        1 -> AdType.Interstitial
        2 -> AdType.Rewarded
        3 -> AdType.AppOpen
        4 -> AdType.Native
        else -> AdType.None
    }

    /**
     * Any exception from the adapter lookup or the version query yields an empty string instead of
     * propagating.
     */
    override fun getVersionInfo(): String {
        return try {
            CASServices.adapterLookup.lookup(sourceId, null)?.getSDKVersion().orEmpty()
        } catch (e: Throwable) {
            ""
        }
    }

    override fun getIdentifier(): String = sourceUnitId

    override fun getCreativeIdentifier(): String? = creativeId

    /**
     * Custom sources report the name captured by updateSource, which falls back to "Custom" when
     * the ad supplies none.
     */
    override fun getSourceName(): String = if (sourceId == AdNetwork.CUSTOM) {
        network
    } else {
        AdNetwork.getDisplayName(sourceId)
    }

    /**
     * Sets sourceId and network together, so getSourceName and the reports stay consistent. It
     * must run after sourceUnitId is updated, because the exchange test reads that field.
     */
    private fun updateSource(ad: MediationAd) {
        val adSourceId = ad.sourceId
        // Unit ids starting with '/' from source 0 are served by the DSP exchange
        if (adSourceId == AdNetwork.DIRECT && sourceUnitId.startsWith('/')) {
            sourceId = AdNetwork.DSP_EXCHANGE
            network = "DSPExchange"
        } else {
            sourceId = adSourceId
            network = if (adSourceId == AdNetwork.CUSTOM) {
                ad.sourceName ?: "Custom"
            } else {
                AdNetwork.getDisplayName(adSourceId)
            }
        }
    }

    /**
     * Returns false on repeat calls. If billing has already run, the price and source fixed by
     * trackBilling are kept and not overwritten by the shown ad.
     */
    fun trackShown(ad: MediationAd): Boolean {
        if (markFlag(FLAG_SHOWN)) return false
        if (flags and FLAG_PAID_EVENT != FLAG_PAID_EVENT) {
            sourceUnitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision
            calculateCpm(ad)
            updateSource(ad)
        }

        // The source name in this debug line comes from the passed ad, not from the stored fields.
        if (CAS.settings.debugMode) {
            val adSource = if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $adSource: Shown creative ${ad.creativeId} ")
        }
        return true
    }

    /**
     * Logs every click in debug mode, but forwards only the first click to the listener.
     */
    fun trackClick(ad: MediationAd) {
        if (CAS.settings.debugMode) {
            val adSource = if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $adSource: Click")
        }
        if (markFlag(FLAG_CLICKED)) return
        adapter.listener.onAdEvent(4, format, ad)
    }

    fun trackBilling(ad: MediationAd): Boolean {
        // Check paid event already tracked in this Impression instance
        if (markFlag(FLAG_PAID_EVENT)) return false

        // A pending billing callback stored under cas_bid_bill is cleared before it is posted, so
        // it is dispatched once even if the same extras are seen again.
        val extras = ad.extras
        if (extras != null) {
            val billingCall: Any? = extras.getParameter("cas_bid_bill")
            if (billingCall != null) {
                extras.setParameter("cas_bid_bill", null)
                if (CAS.settings.debugMode) {
                    val adSource = if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $adSource: Post billing notice")
                }
                // Post the billing notice on the IO thread
                CASHandler.postIO(billingCall as Runnable)
            }
        }

        // The error mask is computed against the cpm held before this update. With a stored cpm of
        // 2.0 and an incoming 1.5, the drop of 0.5 exceeds 0.4, so code 32 is set. A non-positive
        // incoming cpm with undisclosed precision sets 64 instead.
        var errorMask = 0
        val incomingCpm = ad.costPerMille
        if (incomingCpm > 0.0) {
            if (cpm - incomingCpm > cpm * 0.2) {
                if (CAS.settings.debugMode) {
                    val adSource = if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
                    Log.println(Log.DEBUG, "CAS.AI", "$logTag > $adSource: Revenue fell more than 20%")
                }
                errorMask = 32
            }
        } else if (ad.revenuePrecision == PRECISION_UNDISCLOSED) {
            errorMask = 64
        }
        // Update information about new price from incoming ad
        sourceUnitId = ad.unitId
        // From here the billing ad is authoritative. Because FLAG_PAID_EVENT is already set, a
        // later trackShown will not overwrite these values.
        creativeId = ad.creativeId
        revenuePrecision = ad.revenuePrecision
        calculateCpm(ad)
        updateSource(ad)

        // Update session impression depth and total revenue
        CASServices.impressionDepth++
        if (cpm > 0.0) CASServices.impressionRevenue += (cpm * 1000).roundToLong()

        // Depth and revenue were increased just above, before posting, so the report saves totals
        // that already include this impression. For a cpm of 1.235 the revenue grows by 1235. The
        // report reads this instance's fields when it runs.
        CASHandler.post {
            reportImpression(errorMask, this, ad)
        }
        return true
    }

    /**
     * The reward is forwarded to the listener once; later calls return false without logging.
     */
    fun trackReward(ad: MediationAd): Boolean {
        if (markFlag(FLAG_EARNED_REWARD)) return false
        if (CAS.settings.debugMode) {
            val adSource = if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $adSource: User Earned Reward")
        }
        adapter.listener.onAdEvent(5, format, ad)
        return true
    }

    /**
     * Rounds to three decimals after scaling. A costPerMille of 1.23456 with ratio 1 gives
     * rint(1234.56) = 1235, so cpm = 1.235. Undisclosed precision forces 0 whatever the ad's
     * price.
     */
    private fun calculateCpm(ad: MediationAd) {
        cpm = if (revenuePrecision == PRECISION_UNDISCLOSED) 0.0 else {
            val settings = adapter.revenueSettings
            // Apply the revenue ratio only when enabled by the settings flags
            val ratio = if (settings.flags and 0x200 == 0x200) settings.revenueRatio else 1f
            Math.rint(ad.costPerMille * ratio * 1000.0) / 1000.0
        }
    }

    /**
     * Returns true if every bit of flag was already set; otherwise it sets the bits and returns
     * false. Callers treat true as already handled.
     */
    fun markFlag(flag: Int): Boolean {
        if (flags and flag == flag) return true
        flags = flags or flag
        return false
    }

    companion object {

        private const val FLAG_SHOWN = 1
        private const val FLAG_PAID_EVENT = 2
        private const val FLAG_EARNED_REWARD = 4
        private const val FLAG_CLICKED = 8

        private const val PRECISION_UNDISCLOSED = 0
        private const val PRECISION_EXACT = 1
        private const val PRECISION_FLOOR = 2
        private const val PRECISION_ESTIMATED = 3

        /**
         * Runs after each billed impression. It files an issue report when errorMask is nonzero,
         * saves session depth and revenue, forwards revenue to external trackers, posts listener
         * event 3 and logs an info line. Failures while saving preferences or calling the tracker
         * are logged and do not stop the later steps.
         */
        private fun reportImpression(errorMask: Int, impression: AdImpression, ad: MediationAd) {
            if (errorMask != 0) {
                IssueReport(errorMask, impression.casId, null, impression.sourceId, impression.format, null)
                    .run()
            }

            // Without a context the totals are not saved for this impression, although they remain
            // in memory.
            val context = CASServices.contextService.context
            if (context != null) {
                try {
                    val editor = context.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                        .edit()
                    editor.putInt("prefs_impression_depth", CASServices.impressionDepth)
                    editor.putLong("prefs_impression_revenue", CASServices.impressionRevenue)
                    editor.apply()
                } catch (e: Throwable) {
                    LogUtils.log(
                        "Service: Edit CAS Prefs failed",
                        ExceptionText.describe(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                    )
                }
            }

            val settings = impression.adapter.revenueSettings
            // Revenue forwarding is skipped for undisclosed prices and for source id 31. The
            // listener event and log line below still run.
            if (impression.revenuePrecision != PRECISION_UNDISCLOSED && impression.sourceId != 31) {
                if (settings.flags and 0x1000 == 0x1000) {
                    val tenjin = CASServices.tenjin
                    if (tenjin != null) run tenjinEvent@{
                        // The tracker instance is created lazily by reflection on first use. If
                        // the class cannot be found, the service reference is cleared, so later
                        // impressions skip this branch.
                        val sdkInstance = tenjin.sdkInstance ?: run {
                            val sdkClass = ReflectionUtils.findClass("com.tenjin.android.TenjinSDK")
                            if (sdkClass == null) {
                                if (CAS.settings.debugMode) {
                                    Log.println(Log.DEBUG, "CAS.AI", "Tenjin Service: SDK Not included")
                                }
                                CASServices.tenjin = null
                            }
                            tenjin.createInstance(sdkClass) ?: return@tenjinEvent
                        }
                        val trackMethod = tenjin.trackMethod ?: return@tenjinEvent
                        // Estimated prices are reported with the floor label.
                        val precision = when (impression.revenuePrecision) {
                            PRECISION_UNDISCLOSED -> "undisclosed"
                            PRECISION_EXACT -> "bid"
                            else -> "floor"
                        }
                        // A reflective call. Any exception, including a signature mismatch, is
                        // logged and does not affect the later steps.
                        try {
                            trackMethod.invoke(
                                sdkInstance, JSONObject().put("ad_unit_id", impression.sourceUnitId)
                                    .put("creative_id", impression.creativeId ?: JSONObject.NULL)
                                    .put("network_name", impression.getSourceName() + (impression.suffix ?: ""))
                                    .put("revenue", impression.cpm)
                                    .put("revenue_precision", precision)
                                    .put("format", impression.format.label.lowercase())
                                    .put("ad_revenue_currency", "USD")
                            )
                            if (CAS.settings.debugMode) {
                                Log.println(Log.VERBOSE, "CAS.AI", "Tenjin Service: Impression event")
                            }
                        } catch (e: Throwable) {
                            LogUtils.log(
                                "Tenjin Service: Impression event failed",
                                ExceptionText.describe(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                            )
                        }
                    }
                }

                val settingsFlags = settings.flags
                val isIL = settingsFlags and 0x80 == 0x80
                val isFB = settingsFlags and 0x100 == 0x100

                if (isIL || isFB) {
                    // Flag 0x400 bundles every impression, and 0x800 bundles only ad-view formats.
                    // Bundled revenue is summed in millionths of a dollar and saved rather than
                    // logged per impression. All other impressions go straight to the analytics
                    // service.
                    if (settingsFlags and 0x400 == 0x400
                        || settingsFlags and 0x800 == 0x800 && impression.format.isAdView
                    ) {
                        if (impression.revenue > 0.0) {
                            settings.bundleRevenue += (impression.cpm * 1000).roundToLong()
                            val bundleContext = CASServices.contextService.context
                            if (bundleContext != null) {
                                try {
                                    val editor = bundleContext
                                        .getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
                                        .edit()
                                    editor.putLong("impression_revenue_bundle", settings.bundleRevenue)
                                    editor.apply()
                                } catch (e: Throwable) {
                                    LogUtils.log(
                                        "Service: Edit CAS Prefs failed",
                                        ExceptionText.describe(e, StringBuilder(": ")), Log.ERROR, "CAS.AI"
                                    )
                                }
                            }
                            if (CAS.settings.debugMode) {
                                Log.println(Log.DEBUG, "CAS.AI", "Analytics service: Impression added to bundle")
                            }
                        }
                    } else {
                        val mediationName = impression.getSourceName() + (impression.suffix ?: "")
                        CASServices.analytics?.logImpression(
                            mediationName, impression.format.label, impression.sourceUnitId,
                            impression.revenue, settings.revenueLevels,
                            isFB, isIL
                        )
                    }
                }
            }

            // Listener event 3 is posted for every billed impression, whatever its precision or
            // source.
            impression.adapter.listener.postAdEvent(3, impression.format, ad)

            val message = StringBuilder(impression.format.label).append(" Ad Impression ")
                .append(impression.getSourceName())
            if (impression.suffix != null) message.append(impression.suffix)
            // Zero revenue leaves out the Value part entirely; this includes every undisclosed
            // price, since calculateCpm sets it to 0.
            if (impression.revenue > 0.0) {
                val accuracySign = when (impression.revenuePrecision) {
                    PRECISION_EXACT -> "="
                    PRECISION_FLOOR -> ">"
                    PRECISION_ESTIMATED -> "~"
                    else -> "?"
                }
                message.append(" | Value ").append(accuracySign).append(" ")
                message.append("\$" + CASServices.formatForPrice.format(impression.revenue))
            }
            val creativeId = impression.creativeId
            if (creativeId != null && creativeId.isNotEmpty()) {
                message.append(" | CreativeId: ").append(creativeId)
            }
            message.append(" | UnitId: ").append(impression.sourceUnitId)
            val country = CASServices.targeting.country
            if (country != null) {
                message.append(" | Country: ").append(country)
            }

            // Device and API details are appended, so a single log line identifies the
            // environment.
            message.append(" | CAS: 4.0.1-rc5 | API: ").append(Build.VERSION.SDK_INT)
            message.append(" | Device: ").append(Build.MANUFACTURER)
            message.append(" ").append(Build.MODEL)
            Log.println(Log.INFO, "CAS.AI", message.toString())
            CASServices.impressionTracker.onImpression(ad)
        }
    }
}
