// Stand-in for the Pangle SDK: the listener of an ad load.
package com.bytedance.sdk.openadsdk.api

interface PAGLoadListener {
    fun onAdLoaded(ad: Any?)
    fun onError(code: Int, message: String?)
}
