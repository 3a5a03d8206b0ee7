/*
 * All shared state (pending, line, losers, loading, winner, ended) is guarded by
 * synchronized(this), while onClosed and the loss notices run outside the lock. The expected order
 * is start, then the bid callbacks, close, any number of takeBid calls, and finally end. A bid
 * that arrives after end still receives its loss notice.
 */
package com.velvovik.internal.bidding

import com.cleversolutions.ads.AdError
import com.velvovik.internal.bidding.source.CasExchangeBidRequest
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationAdData
import com.velvovik.mediation.api.MediationAdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler

/**
 * The bidding of one slot load. Each bidding source bids on its own sub-request: client bidders
 * through their adapter, server bidders (an endpoint in the settings) through a
 * [CasExchangeBidRequest]. Once all have answered, the bids at or above their floor stand in line,
 * highest first, and [onClosed] runs; the slot then takes them with [takeBid] between its
 * waterfall sources, and [end] sends the loss notices.
 */
internal class Auction(
    private val parent: AdRequest,
    private val bidders: List<MediationAdData>,
    private val onClosed: Runnable
) : MediationAdLoadCallback {

    /** A bid with the sub-request it answered. */
    class Bid(@JvmField val request: AdRequest, @JvmField val ad: MediationAdBid) {
        /** Position of the bid among the bids taken. */
        @JvmField
        var index = 0

        /** Loads the won bid's content into [content], which takes the bid's unit and response. */
        fun loadContent(content: AdRequest) {
            content.unitId = ad.unitId
            content.bidResponse = ad.getBidResponse()
            ad.loadAdContent(content, ad.costPerMille, index)
        }
    }

    /**
     * Sub-requests that have neither bid nor failed; the auction closes when this set empties.
     */
    private val pending = HashSet<MediationAdUnitRequest>()
    /**
     * Bids at or above their floor, sorted by descending price once close runs; takeBid takes from
     * the head.
     */
    private val line = ArrayList<Bid>()
    /** Bids out of the line, with their loss cause. */
    private val losers = ArrayList<Pair<MediationAdBid, Int>>()
    /**
     * Count of bids taken, which gives each taken bid its index: 0 for the first, 1 for the next.
     */
    private var taken = 0
    /**
     * The bid whose content is loading now. It loses with cause 2 when the next takeBid comes, or
     * when end comes with no winner.
     */
    private var loading: MediationAdBid? = null
    private var winner: MediationAd? = null
    /**
     * Set by end; after it, a late bid triggers another round of loss notices.
     */
    private var ended = false

    override val logTag: String
        get() = parent.logTag

    fun start() {
        // Each bidder gets its own sub-request of the parent's format, carrying the bidder's
        // source, floor, data and label.
        val requests = bidders.map { data ->
            val sub = createBidRequest(parent.format, parent.casId)
            sub.setSourceId(data.sourceId)
            sub.floor = data.floor
            sub.adData = data
            sub.unitLabel = data.label
            sub.handleRequest(parent)
            data to sub
        }.filter { (_, sub) ->
            // A bidder needs its bid unit ("(field)_rtb"; Mintegral "(field)_unit").
            sub.adapter?.let { sub.hasUnitIdForSource(it.config) } == true && parent.isRequestAccepted(sub)
        }
        // All sub-requests are registered before any load starts, so an early answer cannot empty
        // pending while others are still to be added.
        synchronized(this) { requests.forEach { pending.add(it.second) } }
        // With no eligible bidder, onClosed runs at once with an empty line.
        if (requests.isEmpty()) close()
        for ((data, sub) in requests) {
            // A timeout fails the bid with code 8; its bid, if it comes later, is a loser.
            CASHandler.post(BID_TIMEOUT_MILLIS, sub)
            val endpoint = data.endpoint
            // Client bidders load through their adapter. Server bidders answer through
            // CasExchangeBidRequest, so this auction is set as the callback first.
            if (endpoint == null) {
                sub.initAndLoadAd(this)
            } else {
                sub.setLoadCallback(this)
                CasExchangeBidRequest(data, sub, endpoint).loadAd(sub)
            }
        }
    }

    override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        val bid = ad as? MediationAdBid
        if (bid == null) {
            // A network that answers a bid request with content has not bid.
            ad.destroy()
            return onAdLoadFailure(request, AdError(AdError.CODE_CONFIGURATION_ERROR, "Not a bid"))
        }
        var close = false
        // late is true only for a bid whose sub-request already left pending and whose auction has
        // already ended.
        val late = synchronized(this) {
            if (pending.remove(request)) {
                // Example: a 1.20 bid on a 1.00 floor joins the line, while a 0.80 bid goes to
                // losers with the below-floor cause.
                if (bid.costPerMille >= request.floor) line.add(Bid(request as AdRequest, bid))
                else losers.add(bid to LOSS_BELOW_FLOOR)
                close = pending.isEmpty()
                false
            } else {
                // A bid after its timeout loses.
                losers.add(bid to LOSS_HIGHER_BID)
                ended
            }
        }
        // A late bid after end re-runs end with the same winner so its loss notice goes out; a
        // late bid before end waits in losers for end.
        if (close) close() else if (late) end(winner)
    }

    override fun onAdLoadFailure(request: MediationAdUnitRequest, error: AdError) {
        // A failed sub-request only leaves pending. Whichever sub-request answers last, by success
        // or failure, closes the auction.
        val close = synchronized(this) { pending.remove(request) && pending.isEmpty() }
        if (close) close()
    }

    private fun close() {
        // Sorting happens once, after all answers, so takeBid only ever looks at the head.
        synchronized(this) { line.sortByDescending { it.ad.costPerMille } }
        onClosed.run()
    }

    /**
     * The best bid left when its price is at or above [floor], the floor of the next waterfall
     * source (null when none is left). The bid taken before it, whose content then failed, loses
     * with cause 2.
     */
    fun takeBid(floor: Double?): Bid? = synchronized(this) {
        loading?.let { losers.add(it to LOSS_NOT_SHOWN) }
        val best = line.firstOrNull()
        val bid = if (best != null && (floor == null || best.ad.costPerMille >= floor)) {
            line.removeAt(0)
            best.index = taken++
            best
        } else null
        // loading is cleared when no bid is taken, so a later end(null) cannot add the same bid to
        // losers twice.
        loading = bid?.ad
        bid
    }

    /**
     * The load ended with [winner] (null: no fill, or a won bid's content was abandoned): every
     * bid but the winner hears its loss with the winner's price and network.
     */
    fun end(winner: MediationAd?) {
        val notices = synchronized(this) {
            ended = true
            this.winner = winner
            // With a winner, the loading bid gets no loss notice here; without one, it is added as
            // not shown.
            if (winner == null) loading?.let { losers.add(it to LOSS_NOT_SHOWN) }
            loading = null
            // Bids still in line lose to the winner's higher price. Both lists are cleared, so a
            // repeated end sends notices only to new losers.
            val list = line.map { it.ad to LOSS_HIGHER_BID } + losers
            line.clear()
            losers.clear()
            list
        }
        for ((bid, cause) in notices) {
            // Notices go out after the lock is released. With no winner, the price sent is 0.0 and
            // the network is 0.
            bid.noticeLoss(cause, winner?.costPerMille ?: 0.0, winner?.sourceId ?: 0)
        }
    }

    private companion object {
        const val BID_TIMEOUT_MILLIS = 5_000

        /** Loss causes: a won bid whose content failed, below its floor, lower than the winner. */
        const val LOSS_NOT_SHOWN = 2
        const val LOSS_BELOW_FLOOR = 100
        const val LOSS_HIGHER_BID = 102
    }
}
