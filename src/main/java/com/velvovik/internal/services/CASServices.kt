/*
 * Holds the mediation's process-wide state in one object. Other code reaches the service instances
 * through its fields. It also caches one main adapter per casId and keeps impression counters
 * restored from the app's preferences. initContext must see a context before the counters and
 * analytics are loaded, and getOrCreateMainAdapter calls it with any context it is given.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.core.MediationAd
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * The mediation's shared services: contexts and activities, connectivity, the main adapters by
 * casId, the adapter registry, impression counters kept in preferences, consent and targeting.
 */
internal object CASServices {
    /** Base URL of the mediation settings server; the settings of a casId are at /settings/{casId}. */
    @JvmField
    @Volatile
    var settingsUrl: String? = null

    @JvmField
    @Volatile
    var isTestMode = false

    @JvmField
    val activityTracker = ActivityTracker()

    @JvmField
    val contextService: ContextService = AppContextService(activityTracker)

    @JvmField
    val connectivity = Connectivity()

    @JvmField
    val adapterLookup = AdapterLookup()

    @JvmField
    val adShowRegistry = AdShowRegistry()

    @JvmField
    val impressionTracker = ImpressionTracker()

    @JvmField
    val targeting = Targeting()

    @JvmField
    val consentService = ConsentService()

    @JvmField
    var tenjin: TenjinService? = null

    @JvmField
    var analytics: AnalyticsService? = null

    /** Impressions of the app so far, kept in preferences. */
    @JvmField
    @Volatile
    var impressionDepth = 0

    /** Revenue of the app so far in micro-units, kept in preferences. */
    @JvmField
    @Volatile
    var impressionRevenue = 0L

    /**
     * Always uses a dot separator whatever the device locale, with two to six decimals: 1.5 prints
     * as 1.50 and 0.1234567 as 0.123457.
     */
    @JvmField
    val formatForPrice = DecimalFormat("0.00####", DecimalFormatSymbols(Locale.US))

    /**
     * Guarded by its own monitor, so one MainAdAdapter exists per casId across threads.
     */
    private val mainAdapters = HashMap<String, MainAdAdapter>()

    /** Takes the app's context; the first one loads the impression counters from preferences. */
    fun initContext(context: Context) {
        if (context is Activity) {
            // Only a weak reference is kept, so remembering the activity does not stop it from
            // being collected.
            activityTracker.lastActivity.reference = WeakReference(context)
        }
        // A context whose application context is not an Application stops here, after its activity
        // has been noted.
        val app = context.applicationContext as? Application ?: return
        // Seeing the same Application again changes nothing, so counters and analytics are loaded
        // once per application.
        if (activityTracker.application === app) return
        activityTracker.application = app
        // Reads a named private preferences file, not the default one ConsentService reads; absent
        // keys start both counters at zero.
        val prefs = app.getSharedPreferences("com.cleversolutions.ads.file", Context.MODE_PRIVATE)
        impressionDepth = prefs.getInt("prefs_impression_depth", 0)
        impressionRevenue = prefs.getLong("prefs_impression_revenue", 0L)
        analytics = AnalyticsService.create(app)
    }

    fun getOrCreateMainAdapter(context: Context?, casId: String): MainAdAdapter {
        context?.let { initContext(it) }
        synchronized(mainAdapters) {
            // The first call for a casId creates its adapter; later calls, with or without a
            // context, get the same instance.
            return mainAdapters.getOrPut(casId) { MainAdAdapter(casId) }
        }
    }

    fun findMainAdapter(casId: String): MainAdAdapter? = synchronized(mainAdapters) { mainAdapters[casId] }

    fun isAppPaused(): Boolean = activityTracker.isPaused

    fun adTracker(): ImpressionTracker = impressionTracker

    class Connectivity {
        @Suppress("DEPRECATION")
        fun isConnected(): Boolean {
            // With no context or no ConnectivityManager the device counts as connected, so
            // requests are not held back; with no active network it counts as disconnected.
            val context = contextService.context ?: return true
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return true
            return manager.activeNetworkInfo?.isConnected == true
        }
    }

    /** Screen ads with auto-show, and the time before which none is shown by itself. */
    class AdShowRegistry {
        @JvmField
        @Volatile
        var blockUntil = 0L

        @JvmField
        val lock = Any()

        /**
         * Weak references let a listed screen ad still be collected.
         */
        @JvmField
        val activeAds = ArrayDeque<WeakReference<ScreenAdBase>>()
    }

    class ImpressionTracker {
        /** Time of the last paid impression, start of the interval between impressions. */
        @JvmField
        @Volatile
        var lastImpressionMillis = 0L

        /** An ad's impression was made ready to show; only paid impressions are timed. */
        fun onAdShown(ad: MediationAd) {
        }

        fun onImpression(ad: MediationAd) {
            // Uses wall-clock time, so a change of the device clock shifts the measured interval.
            lastImpressionMillis = System.currentTimeMillis()
        }
    }

    class Targeting {
        /** Country code of the user, from the settings. */
        @JvmField
        @Volatile
        var country: String? = null
    }

    /** IAB TCF consent that a consent platform stored in the app's default preferences. */
    class ConsentService {
        @Suppress("DEPRECATION")
        private fun prefs() = contextService.context?.let { PreferenceManager.getDefaultSharedPreferences(it) }

        /** The TCF consent string for a network key; one string serves all networks. */
        fun getConsentString(network: String): String? = prefs()?.getString("IABTCF_TCString", null)

        /**
         * False when there is no context or the key is absent, since the default 0 is not 1.
         */
        val isAppliesGDPR: Boolean
            get() = prefs()?.getInt("IABTCF_gdprApplies", 0) == 1
    }
}
