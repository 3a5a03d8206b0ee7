/*
 * Defines the app-facing rewarded events and an adapter that the engine sees as a
 * KPRewardedAdCallback of KPFullScreenAd. Each event is forwarded with the ad downcast to
 * PradoRewardedAd and errors wrapped in PradoError.
 */
package co.galvodex.ads.fullscreen.rewarded

import co.galvodex.sdk.PradoError
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdCallback

/** Events of a PradoRewardedAd, on the main thread. */
interface PradoRewardedAdCallback {
    fun onAdLoaded(ad: PradoRewardedAd)

    fun onAdFailedToLoad(error: PradoError)

    fun onAdShown(ad: PradoRewardedAd)

    fun onAdFailedToShow(ad: PradoRewardedAd, error: PradoError)

    fun onAdImpression(ad: PradoRewardedAd)

    fun onAdClosed(ad: PradoRewardedAd)

    fun onRewardReceived(ad: PradoRewardedAd)
}

/**
 * Every ad-bearing event casts, so the engine must pass a PradoRewardedAd or the call throws
 * ClassCastException.
 */
internal class PradoRewardedAdCallbackAdapter(
    private val callback: PradoRewardedAdCallback
) : KPRewardedAdCallback<KPFullScreenAd> {
    override fun onAdLoaded(ad: KPFullScreenAd) = callback.onAdLoaded(ad as PradoRewardedAd)

    override fun onAdFailedToLoad(error: KPError) = callback.onAdFailedToLoad(PradoError(error))

    override fun onAdShown(ad: KPFullScreenAd) = callback.onAdShown(ad as PradoRewardedAd)

    override fun onAdFailedToShow(ad: KPFullScreenAd, error: KPError) =
        callback.onAdFailedToShow(ad as PradoRewardedAd, PradoError(error))

    override fun onAdImpression(ad: KPFullScreenAd) = callback.onAdImpression(ad as PradoRewardedAd)

    override fun onAdClosed(ad: KPFullScreenAd) = callback.onAdClosed(ad as PradoRewardedAd)

    /**
     * Reward is its own event; the adapter does not tie it to the order of close or impression.
     */
    override fun onRewardReceived(ad: KPFullScreenAd) = callback.onRewardReceived(ad as PradoRewardedAd)
}
