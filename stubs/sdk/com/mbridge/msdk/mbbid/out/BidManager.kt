// Stand-in for the Mintegral SDK: a bid manager that answers one bid priced from the floor it was given.
package com.mbridge.msdk.mbbid.out

import com.mbridge.msdk.mbbid.common.BidResponsedEx
import java.util.Locale

class BidManager(private val placementId: String?, private val unitId: String, private val floor: String) {
    constructor(params: BannerBidRequestParams) : this(params.placementId, params.unitId, params.floor)
    constructor(params: SplashBidRequestParams) : this(params.placementId, params.unitId, params.floor)

    private var listener: BidListennning? = null

    fun setBidListener(listener: BidListennning) {
        this.listener = listener
    }

    /** Answers once: the floor plus [markup], or [failMessage] as a failure. */
    fun bid() {
        // Answers synchronously inside bid() and sends no request; Mintegral's bid answers later,
        // after its network request.
        val listener = listener ?: return
        this.listener = null
        failMessage?.let { return listener.onFailed(it) }
        val price = String.format(Locale.ENGLISH, "%.2f", (floor.toDoubleOrNull() ?: 0.0) + markup)
        listener.onSuccessed(BidResponsedEx(price, "$unitId:$price", "${placementId ?: unitId}-$price"))
    }

    companion object {
        /** Test switch: when set, bids fail with this message. */
        @JvmField
        var failMessage: String? = null

        /** Test switch: what a bid adds to the floor. */
        @JvmField
        var markup = 1.0
    }
}
