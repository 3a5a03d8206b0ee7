/*
 * Exposes the bid's raw response alongside the ad's price, and takes the auction outcome through
 * two calls.
 */
package com.velvovik.mediation.core

/**
 * A bid of a network. The winner loads its content into the request; the others hear the loss.
 */
interface MediationAdBid : MediationAd {
    fun getBidResponse(): String?

    fun loadAdContent(request: MediationMutableAdUnitRequest, bidPrice: Double, secondBidPrice: Int)

    /** [cause]: 2 won but not shown, 100 below the floor, 102 lost to a higher bid. */
    fun noticeLoss(cause: Int, bidPrice: Double, winnerNetworkId: Int)
}
