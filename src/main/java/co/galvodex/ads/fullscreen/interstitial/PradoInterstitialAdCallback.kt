/*
 * Defines the app-facing interstitial events and an adapter that the engine sees as a KPAdCallback
 * of KPFullScreenAd. Each engine event goes to the app method of the same name, with the ad
 * downcast and errors wrapped in PradoError.
 */
package co.galvodex.ads.fullscreen.interstitial

import co.galvodex.sdk.PradoError
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.KPAdCallback
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd

/** Events of a PradoInterstitialAd, on the main thread. */
interface PradoInterstitialAdCallback {
    fun onAdLoaded(ad: PradoInterstitialAd)

    fun onAdFailedToLoad(error: PradoError)

    fun onAdShown(ad: PradoInterstitialAd)

    fun onAdFailedToShow(ad: PradoInterstitialAd, error: PradoError)

    fun onAdImpression(ad: PradoInterstitialAd)

    fun onAdClosed(ad: PradoInterstitialAd)
}

/**
 * The casts assume the engine passes back a PradoInterstitialAd; any other KPFullScreenAd throws
 * ClassCastException.
 */
internal class PradoInterstitialAdCallbackAdapter(
    private val callback: PradoInterstitialAdCallback
) : KPAdCallback<KPFullScreenAd> {
    override fun onAdLoaded(ad: KPFullScreenAd) = callback.onAdLoaded(ad as PradoInterstitialAd)

    /**
     * A load failure carries no ad, so only the error is converted.
     */
    override fun onAdFailedToLoad(error: KPError) = callback.onAdFailedToLoad(PradoError(error))

    override fun onAdShown(ad: KPFullScreenAd) = callback.onAdShown(ad as PradoInterstitialAd)

    override fun onAdFailedToShow(ad: KPFullScreenAd, error: KPError) =
        callback.onAdFailedToShow(ad as PradoInterstitialAd, PradoError(error))

    override fun onAdImpression(ad: KPFullScreenAd) = callback.onAdImpression(ad as PradoInterstitialAd)

    override fun onAdClosed(ad: KPFullScreenAd) = callback.onAdClosed(ad as PradoInterstitialAd)
}
