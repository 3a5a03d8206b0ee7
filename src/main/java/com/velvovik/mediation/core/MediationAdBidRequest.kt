/*
 * Bid requests succeed with a bid object rather than with loaded content.
 */
package com.velvovik.mediation.core

/**
 * A request for a bid: the network answers with its bid, whose content loads only if it wins.
 */
interface MediationAdBidRequest : MediationAdUnitRequest {
    fun onSuccess(bid: MediationAdBid)
}
