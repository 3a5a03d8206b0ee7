// Stand-in for the Pangle SDK: the listener of a shown ad.
package com.bytedance.sdk.openadsdk.api

interface PAGAdInteractionListener {
    fun onAdShowed()
    fun onAdClicked()
    fun onAdDismissed()
    fun onUserEarnedReward() {}
}
