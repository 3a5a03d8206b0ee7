/*
 * Events that KPBannerPresenter sends to KPBannerView: ready, load failure, show result,
 * impression and close.
 */
package com.cymevia.sdk.ads.internal.banner

import com.cymevia.sdk.KPError

/** The banner events KPBannerPresenter reports to KPBannerView. */
interface KPBannerListener {
    fun onBannerClose()

    fun onBannerImpression()

    fun onBannerLoadFailed(kpError: KPError)

    fun onBannerReady()

    fun onBannerShowFailed(kpError: KPError)

    fun onBannerShowSuccess()
}
