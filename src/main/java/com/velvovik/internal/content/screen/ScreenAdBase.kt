/*
 * Shared controller for full-screen ads that allows one visible screen ad at a time through the
 * companion's current field. show() runs a chain of gates: wait interval, app pause, connectivity
 * and an ad already on screen. It then either defers to MainCacheShowTask or calls presentAd,
 * which marks this instance current and registers it as the MediationScreenAd's listener.
 * Mediation events return through onAdShowed, onAdDismissed and onShowFailed, and each of these
 * ignores any instance that is not current. Load results go to the request's contentCallback, or
 * to the loadCallbacks event list when no contentCallback is set.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.CallbackDispatcher
import com.velvovik.internal.ExceptionText
import com.velvovik.internal.content.AdController
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.ShowException
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASEvent
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPaidCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

internal abstract class ScreenAdBase(context: Context?, casId: String, format: AdFormat) :
    AdController(context, ScreenAdRequest(format, casId)) {

    companion object {
        @JvmField
        val nextId = AtomicLong(0L)

        @JvmField
        var pendingJob: CASJob? = null

        /** The screen ad that is currently being displayed. */
        @JvmField
        var current: ScreenAdBase? = null

        /**
         * Reached through a 200 ms delayed post from onAdDismissed, so the teardown in
         * handleDismissed runs after that delay.
         */
        private fun dispatchDismissed(screen: ScreenAdBase, ad: MediationAd) {
            screen.handleDismissed(ad)
        }

        /**
         * Exceptions thrown by app callbacks are caught and logged, so a failing listener cannot
         * break the show flow.
         */
        private fun dispatchShown(screen: ScreenAdBase, impression: AdImpression) {
            try {
                screen.contentCallback?.onAdShowed(impression)
                screen.getAdCallback()?.onShown(impression)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    screen.logTag + ": On Ad Shown" + ExceptionText.describe(e, StringBuilder(": "))
                )
            }
        }

        private fun dispatchCallbacks(screen: ScreenAdBase) {
            CallbackDispatcher.dispatch(screen.showCallbacks)
        }
    }

    @JvmField
    var pendingCallback: AdCallback? = null

    val contentCallback: ScreenAdContentCallback?
        get() = (request as ScreenAdRequest).contentCallback

    @JvmField
    val showCallbacks = CASEvent<Any>()

    @JvmField
    var loadCallbacks: CASEvent<AdLoadCallback>? = null

    /**
     * Set in presentAd; show() compares it with screen_fail_after_sec to decide whether the
     * current ad still counts as visible.
     */
    @JvmField
    var showTimeMillis = 0L

    /**
     * Mirrors this instance's membership in the adShowRegistry and is changed only through
     * setAutoShow.
     */
    @JvmField
    var autoShowEnabled = false

    fun setLoadCallbacks(events: CASEvent<AdLoadCallback>?) {
        loadCallbacks = events
    }

    override fun notifyLoaded(ad: MediationAd) {
        // A contentCallback takes precedence: the loadCallbacks list is skipped entirely, and
        // onAdLoaded fires only when there is a current impression.
        contentCallback?.let {
            currentImpression?.let { impression ->
                it.onAdLoaded(impression)
            }
            return
        }
        val events = loadCallbacks ?: return
        // Only interstitial and rewarded loaders map to an AdType; any other subclass returns
        // without notifying the list.
        val adType = when (this) {
            is InterstitialAdLoader -> AdType.Interstitial
            is RewardedAdLoader -> AdType.Rewarded
            else -> return
        }
        var item = events.root
        while (item != null) {
            // next is read before the listener runs, and each listener's exception is logged so
            // the remaining listeners are still notified.
            val next = item.next
            try {
                item.value.onAdLoaded(adType)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            item = next
        }
    }

    override fun notifyLoadFailed(error: AdError) {
        contentCallback?.let {
            it.onAdFailedToLoad(request.format, error)
            return
        }
        val events = loadCallbacks ?: return
        // An empty list returns before the AdType is resolved or error.message is read.
        if (events.root == null) return

        val adType = when (this) {
            is InterstitialAdLoader -> AdType.Interstitial
            is RewardedAdLoader -> AdType.Rewarded
            else -> return
        }
        val message = error.message
        var item = events.root
        while (item != null) {
            val next = item.next
            try {
                item.value.onAdFailedToLoad(adType, message)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            item = next
        }
    }

    final override fun load(context: Context?) {
        // A load requested while this instance is on screen fails immediately with
        // CODE_ALREADY_DISPLAYED instead of replacing the visible ad.
        if (current === this) {
            Log.println(
                Log.WARN, "CAS.AI",
                logTag + ": Ad load requested, but a screen ad is still being displayed. " +
                        "Please wait for the screen ad to be dismissed before loading a new one."
            )
            onLoadFailed(AdError(AdError.CODE_ALREADY_DISPLAYED,
                "Ad load requested, but a screen ad is still being displayed"))
            return
        }
        val ad = loadedAd
        // An unexpired cached ad is reported as loaded again without starting a new request.
        if (ad != null && !ad.isExpired) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI",
                    "$logTag: Ad load requested, but an ad is already ready to be shown.")
            }
            notifyLoaded(ad)
            return
        }
        super.load(context)
    }

    override fun stopLoading(ignoreCallback: Boolean) {
        pendingJob?.cancelJob()
        pendingJob = null
        super.stopLoading(ignoreCallback)
        // Queued show callbacks are posted only when ignoreCallback is false, no screen ad is
        // current and at least one callback is queued.
        if (!ignoreCallback && current == null && showCallbacks.root != null) {
            CASHandler.post {
                dispatchCallbacks(this@ScreenAdBase)
            }
        }
    }

    fun getAdCallback(): AdCallback? {
        return (request as ScreenAdRequest).adCallback
    }

    fun setAdCallback(callback: AdCallback?) {
        (request as ScreenAdRequest).adCallback = callback
    }

    fun show(activity: Activity?) {
        // check throws IllegalStateException when show is called off the main thread.
        check(CASHandler.isMainThread()) {
            "Must be called on the Main application thread"
        }
        val tracker = CASServices.activityTracker
        if (activity != null) {
            tracker.lastActivity.reference = WeakReference(activity)
            if (tracker.application == null) {
                tracker.application = activity.application
            }
        }
        // A positive wait fails the show with CODE_INTERVAL_NOT_YET_PASSED; the debug log uses
        // integer division, so 4500 ms is logged as 4 seconds.
        val delayMillis = getWaitMillis()
        if (delayMillis > 0) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI",
                    "$logTag: Ad will be available in ${delayMillis / 1000} seconds")
            }

            reportShowFailure(null, AdError(AdError.CODE_INTERVAL_NOT_YET_PASSED))
            return
        }
        val adapter = CASServices.findMainAdapter(request.casId)
        val config = adapter?.config

        // The pause check is skipped only when the main adapter's config sets
        // screenad_check_app_pause to false; a missing adapter or config keeps the check on.
        if (CASServices.isAppPaused() &&
            (adapter == null || config == null ||
                    config.getValue("screenad_check_app_pause") != false)
        ) {
            reportShowFailure(null, AdError(AdError.CODE_APP_IS_PAUSED))
            return
        }
        // Connectivity is checked unless unitLabel is "Core" or the config sets
        // screenad_check_connection to false.
        if (request.unitLabel != "Core" &&
            (adapter == null || config == null ||
                    config.getValue("screenad_check_connection") != false) &&
            !CASServices.connectivity.isConnected()
        ) {
            return reportShowFailure(null, AdError.NO_CONNECTION)
        }

        val cur = current
        val curAd = cur?.loadedAd
        if (cur != null && curAd != null) {
            // With screenad_break_impr_samef set to true, a show from another instance whose
            // format differs from the visible ad's format is rejected outright.
            if (cur !== this &&
                cur.request.format != request.format &&
                adapter != null &&
                adapter.config.getValue("screenad_break_impr_samef") == true
            ) {
                reportShowFailure(null, AdError(AdError.CODE_ALREADY_DISPLAYED))
                return
            }

            // This config shadows the outer one: it belongs to the adapter of the network that
            // served the visible ad, and 60 seconds is the fallback when it is absent.
            val config = CASServices.adapterLookup.lookup(curAd.sourceId, null)?.config
            val failAfterSec = config?.getIntParameter("screen_fail_after_sec", 60) ?: 60
            val timeMillis = System.currentTimeMillis()

            // The visible ad blocks this show until failAfterSec has passed since it was shown,
            // and a negative value blocks it indefinitely; with 60 s and showTimeMillis 10,000, a
            // call at 69,999 is blocked and one at 70,000 goes on.
            if (failAfterSec < 0 || timeMillis < cur.showTimeMillis + failAfterSec * 1000) {
                if (cur === this) {
                    Log.println(Log.WARN, "CAS.AI", logTag + ": Ad show requested, " +
                            "but a screen ad is still being displayed")
                } else {
                    reportShowFailure(null, AdError(AdError.CODE_ALREADY_DISPLAYED))
                }
                return
            } else {
                // Past the timeout, another instance's stale ad is reported as failed, with the
                // elapsed milliseconds in the message, and this show continues.
                val message = "Visible ads skipped after timeout: " +
                        (timeMillis - cur.showTimeMillis)
                if (cur === this) {
                    Log.println(Log.WARN, "CAS.AI", "$logTag: $message")
                } else {
                    cur.onAdFailedToShow(curAd, AdError(AdError.CODE_INTERNAL_ERROR, message))
                }
            }
        }
        // With no loaded ad, autoLoad on and screenad_show_main_cache not set to false, a slot for
        // this format on the main adapter defers the show to a posted MainCacheShowTask.
        if (loadedAd == null && autoLoad && adapter != null &&
            adapter.config.getValue("screenad_show_main_cache") != false) {
            val slot = adapter.slots[request.format.value]
            if (slot != null) {
                CASHandler.post(
                    MainCacheShowTask(slot, this)
                )
                return
            }
        }
        presentAd()
    }

    final override fun onAdShowed(ad: MediationAd) {
        // Events reaching a non-current instance are dropped, a false result from trackShown ends
        // processing, and dispatch is moved to the main thread only when some callback exists.
        if (this !== current) return
        val impression = currentImpression ?: return
        if (!impression.trackShown(ad)) return
        if (contentCallback == null && getAdCallback() == null) return
        CASHandler.main {
            dispatchShown(this, impression)
        }
    }

    fun presentAd() {
        val ad = loadedAd
        if (ad == null) {
            // The error depends on connectivity: NOT_READY when connected, NO_CONNECTION
            // otherwise.
            val error = if (CASServices.connectivity.isConnected()) {
                AdError.NOT_READY
            } else {
                AdError.NO_CONNECTION
            }
            reportShowFailure(null, error)
            return
        }
        // current is set before the type check and the show call, so handlers gated on current,
        // such as onShowFailed, accept events from this attempt.
        current = this
        if (ad !is MediationScreenAd) {
            onAdFailedToShow(ad, AdError(AdError.CODE_INTERNAL_ERROR, ad::class.toString() +
                    " must implement " + MediationScreenAd::class.simpleName))
            return
        }
        showTimeMillis = System.currentTimeMillis()
        if (CAS.settings.debugMode) {
            val adNetwork = if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName
            else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $adNetwork: Try show")
        }
        try {
            // The listener is attached before showScreen so that events raised during the call
            // reach this instance; any exception thrown becomes a ShowException failure.
            ad.setListener(this)
            ad.showScreen(this)
        } catch (e: Throwable) {
            onAdFailedToShow(ad, ShowException("Show exception", e))
        }
    }

    /**
     * Notifies both callback styles, logs their exceptions, and then clears adCallback, so that
     * callback receives nothing more after a failed show.
     */
    fun reportShowFailure(ad: MediationAd?, error: AdError) {
        val adNetwork = if (ad == null) "null"
        else if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName
        else AdNetwork.getDisplayName(ad.sourceId)
        Log.println(Log.ERROR, "CAS.AI", "$logTag > $adNetwork: Show Failed: $error")
        try {
            contentCallback?.onAdFailedToShow(request.format, error)
            getAdCallback()?.onShowFailed(error.message)
        } catch (exception: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + ": On Ad Failed To Show" +
                        ExceptionText.describe(exception, StringBuilder(": "))
            )
        }
        setAdCallback(null)
    }

    final override fun notifyClicked(ad: MediationAd) {
        currentImpression?.let {
            contentCallback?.onAdClicked(it)
        }
        getAdCallback()?.onClicked()
    }

    final override fun notifyImpression(impression: AdImpression) {
        // Revenue is forwarded only when the AdCallback also implements AdPaidCallback.
        impressionListener?.onAdImpression(impression)
        (getAdCallback() as? AdPaidCallback)
            ?.onAdRevenuePaid(impression)
    }

    final override fun onAdDismissed(ad: MediationAd) {
        if (this !== current) return
        // A true result from markFlag(16) on the impression ends processing before logging and
        // dispatch.
        if (currentImpression?.markFlag(16) == true) return
        if (CAS.settings.debugMode) {
            val adNetwork = if (ad.sourceId == AdNetwork.CUSTOM) ad.sourceName
            else AdNetwork.getDisplayName(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $adNetwork: Closed")
        }
        CASHandler.main(200) {
            dispatchDismissed(this, ad)
        }
    }

    open fun handleDismissed(ad: MediationAd) {
        // Blocks the show registry for 10 seconds after a dismissal. current is cleared before
        // stopLoading so that its current == null check lets queued show callbacks flush.
        CASServices.adShowRegistry.blockUntil = System.currentTimeMillis() + 10000L
        current = null
        stopLoading(false)
        try {
            currentImpression?.let {
                contentCallback?.onAdDismissed(it)
            }
            getAdCallback()?.onClosed()
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                logTag + ": On Ad Dismissed" + ExceptionText.describe(e, StringBuilder(": "))
            )
        }
        // adCallback is cleared before any reload, so the next load and show start without the old
        // callback.
        setAdCallback(null)
        if (autoLoad) {
            load(null)
        }
    }

    final override fun onShowFailed(ad: MediationAd, error: AdError) {
        // Only the current instance handles a failure; teardown matches dismissal, with the
        // failure reported instead of a close.
        if (this !== current) return

        current = null
        stopLoading(false)
        reportShowFailure(ad, error)

        if (autoLoad) {
            load(null)
        }
    }

    fun destroy() {
        // Destroy is refused while visible. Otherwise the order is release, stop loading, clear
        // the callback and leave the auto-show registry.
        if (current === this) {
            Log.println(Log.ERROR, "CAS.AI", logTag + ": The Destroy() call is ignored " +
                    "because the ad is still displayed.")
            return
        }
        release(false)
        stopLoading(false)
        setAdCallback(null)
        setAutoShow(false)
    }

    fun setAutoShow(enabled: Boolean) {
        if (enabled == autoShowEnabled) return
        autoShowEnabled = enabled
        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Set auto show enabled $enabled")
        }
        // activeAds is rebuilt under the registry lock by rotating each entry once, which drops
        // cleared references and this instance while keeping the others in order. If enabled, this
        // instance is then appended, so [A, cleared, this] becomes [A, this].
        val registry = CASServices.adShowRegistry
        synchronized(registry.lock) {
            var size = registry.activeAds.size
            while (size > 0) {
                val ref = registry.activeAds.removeFirst()
                val screen = ref.get()
                if (screen != null && screen !== this) {
                    registry.activeAds.add(ref)
                }
                size--
            }
            if (enabled) {
                registry.activeAds.add(WeakReference(this))
            }
        }
    }
}
