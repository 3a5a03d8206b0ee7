// Stand-in for the Mintegral SDK: the listener of one bid.
package com.mbridge.msdk.mbbid.out

interface BidListennning {
    fun onFailed(message: String?)
    fun onSuccessed(response: BidResponsed?)
}
