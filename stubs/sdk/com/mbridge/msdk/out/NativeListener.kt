// Stand-in for the Mintegral SDK: the listener of a native handler's loads and clicks.
package com.mbridge.msdk.out

class NativeListener {
    interface NativeAdListener {
        fun onAdLoaded(campaigns: List<Campaign>)
        fun onAdLoadError(message: String?)
        fun onAdClick(campaign: Campaign)
    }
}
