/*
 * Adds the reward event to the generic ad callback, for rewarded ads.
 */
package com.cymevia.sdk.ads.fullscreen

import com.cymevia.sdk.ads.KPAdCallback

/** A KPAdCallback that also hears the reward the creative grants. */
interface KPRewardedAdCallback<T> : KPAdCallback<T> {
    fun onRewardReceived(ad: T)
}
