/*
 * Exposes banner events through a public interface and adapts the engine's BannerAdCallback to it
 * one method to one. Each KPError is wrapped in a PradoError, so engine types never reach the app.
 */
package co.galvodex.ads.banners

import co.galvodex.sdk.PradoError
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.banner.BannerAdCallback

/** Events of a PradoBannerView, on the main thread. */
interface PradoBannerAdCallback {
    fun onAdLoaded()

    fun onAdFailedToLoad(error: PradoError)

    fun onAdShown()

    fun onAdFailedToShow(error: PradoError)

    fun onAdImpression()

    fun onAdClosed()
}

/**
 * Forwards on whatever thread the engine calls from and adds no ordering or filtering.
 */
internal class PradoBannerAdCallbackAdapter(private val callback: PradoBannerAdCallback) : BannerAdCallback {
    override fun onAdLoaded() = callback.onAdLoaded()

    override fun onAdFailedToLoad(error: KPError) = callback.onAdFailedToLoad(PradoError(error))

    override fun onAdShown() = callback.onAdShown()

    override fun onAdFailedToShow(error: KPError) = callback.onAdFailedToShow(PradoError(error))

    override fun onAdImpression() = callback.onAdImpression()

    override fun onAdClosed() = callback.onAdClosed()
}
