// Stand-in for the Mintegral SDK: the reason of a loss notice.
package com.mbridge.msdk.mbbid.out

class BidLossCode private constructor(val reason: String) {
    companion object {
        @JvmStatic
        fun bidWinButNotShow() = BidLossCode("bidWinButNotShow")

        @JvmStatic
        fun bidPriceNotHighest() = BidLossCode("bidPriceNotHighest")
    }
}
