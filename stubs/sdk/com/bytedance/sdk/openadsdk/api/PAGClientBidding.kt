// Stand-in for the Pangle SDK: the bid notices of a loaded ad.
package com.bytedance.sdk.openadsdk.api

interface PAGClientBidding {
    fun win(price: Double)
    fun loss(price: Double, reason: String, winnerBidder: String)
}
