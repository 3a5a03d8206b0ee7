/*
 * Runs the loads of one format. Each loadAd creates a SlotLoad, which first lets an auction of the
 * bidding sources run, then walks the other sources in order. It sends one sub-request at a time,
 * built from the source data and the parent request. A failure moves on to the next source or bid.
 * A success ends the load and reaches the parent. A success the parent no longer waits for becomes
 * the single cached ad.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.bidding.Auction
import com.velvovik.internal.content.AdLoadBuilder
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

/**
 * The sources of one format in the settings' order. Each load tries them one by one until one
 * fills; an ad that arrives after its load moved on is cached for the next show.
 */
internal class MediationSlot(
    private val main: MainAdAdapter,
    @JvmField val format: AdFormat,
    @JvmField val sources: List<MediationAdData>
) : MediationAdLoaderWork {

    private val loads = HashSet<SlotLoad>()
    private var cachedAd: MediationAd? = null

    override fun loadAd(request: MediationAdUnitRequest) {
        val load = SlotLoad(request as AdRequest)
        synchronized(loads) { loads.add(load) }
        load.start()
    }

    /** The cached ad, once, when it is still valid. */
    fun takeCachedAd(): MediationAd? = synchronized(loads) {
        val ad = cachedAd
        cachedAd = null
        // An expired ad is destroyed rather than returned, and the cache is empty afterwards
        // either way.
        if (ad != null && ad.isExpired) {
            ad.destroy()
            null
        } else ad
    }

    private fun cache(ad: MediationAd) {
        // Only the newest late ad is kept; the one it replaces is destroyed outside the lock.
        val old = synchronized(loads) {
            val old = cachedAd
            cachedAd = ad
            old
        }
        old?.destroy()
    }

    /**
     * One load of the slot for a parent request. Bidding sources (`isBid`) are the auction's; the
     * auction runs before [next] takes the waterfall, which holds the other sources.
     */
    private inner class SlotLoad(private val parent: AdRequest) : MediationAdLoadCallback {
        private var index = 0
        private var current: AdRequest? = null
        private var auction: Auction? = null
        /** The parent's callback of this load; the parent may start another load meanwhile. */
        private val owner = parent.getLoadCallback()

        override val logTag: String
            get() = parent.logTag

        /** The parent still waits for this load. */
        private fun isWaited() = owner != null && parent.getLoadCallback() === owner

        /** Runs the auction of the bidding sources, if any, then [next]. */
        fun start() {
            val bidders = sources.filter { it.isBid }
            if (bidders.isEmpty()) return next()
            Auction(parent, bidders) { next() }.also { auction = it }.start()
        }

        /**
         * Loads the next in line: a waterfall source, or the best bid when no source left is
         * priced above it.
         */
        fun next() {
            // The loop repeats only for a sub-request the parent refuses; every other path returns
            // or breaks.
            while (isWaited()) {
                val (data, bid) = synchronized(this) {
                    while (index < sources.size && sources[index].isBid) index++
                    val bid = auction?.takeBid(sources.getOrNull(index)?.floor)
                    when {
                        bid != null -> bid.request.adData!! to bid
                        index < sources.size -> sources[index++] to null
                        else -> null
                    }
                } ?: break
                val builder = AdLoadBuilder(format, parent.casId)
                    .setSourceId(data.sourceId)
                    .setFloor(bid?.ad?.costPerMille ?: data.floor)
                val sub = builder.build() as AdRequest
                sub.adData = data
                sub.unitLabel = data.label
                sub.handleRequest(parent)
                // A refused sub-request is skipped before its timeout is posted or current is set.
                if (!parent.isRequestAccepted(sub)) continue
                synchronized(this) { current = sub }
                // The timeout fails the sub-request with code 8, which keeps it attached: a late ad
                // still reaches this load and is cached.
                CASHandler.post(LOAD_TIMEOUT_MILLIS, sub)
                val context = parent.context
                // The sub-request's job is cancelled and the loop is left, so the load finishes
                // with a no-fill.
                if (context == null) {
                    sub.cancelJob()
                    break
                }
                if (bid == null) {
                    builder.buildAndLoadAd(context, this)
                } else {
                    sub.setLoadCallback(this)
                    bid.loadContent(sub)
                }
                return
            }
            // Reached when the parent has moved on or nothing is left; the no-fill goes out only
            // if the parent still waits.
            finish()
            if (isWaited()) parent.onFailure(AdError.NO_FILL)
        }

        override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
            val isCurrent = takeCurrent(request)
            // Only the current sub-request of a load that is still waited for reaches the parent.
            // finish hands its ad to the auction as the winner.
            if (isCurrent && isWaited()) {
                finish(ad)
                parent.onAdLoaded(request, ad)
                return
            }
            // An answer to the current sub-request after the parent moved on still ends this load,
            // which then leaves the loads set.
            if (isCurrent) finish()
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Late ad cached")
            }
            cache(ad)
        }

        override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
            val isCurrent = takeCurrent(request)
            // A failure of a sub-request the load has already left behind is ignored, for example
            // a late failure after its timeout.
            if (isCurrent) next()
        }

        /** True once for the sub-request that this load waits for. */
        private fun takeCurrent(request: MediationAdUnitRequest): Boolean = synchronized(this) {
            // The identity check and the clear happen together, so of a timeout and a real answer
            // only the first counts as current.
            if (current !== request) return false
            current = null
            true
        }

        /**
         * The auction, if any, gets the winning ad, or null for a load that ended without one.
         */
        private fun finish(winner: MediationAd? = null) {
            synchronized(loads) { loads.remove(this) }
            auction?.end(winner)
        }
    }

    private companion object {
        const val LOAD_TIMEOUT_MILLIS = 30_000
    }
}
