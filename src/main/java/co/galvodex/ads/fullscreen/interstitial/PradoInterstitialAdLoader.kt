/*
 * Loads interstitial ads through the inherited KPFullScreenAdLoader logic, using one lazily built
 * loader. getNewAdInstance supplies PradoInterstitialAd objects, and the caller's callback reaches
 * the parent only through an adapter.
 */
package co.galvodex.ads.fullscreen.interstitial

import android.app.Activity
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAdLoader

class PradoInterstitialAdLoader private constructor() : KPFullScreenAdLoader() {

    companion object {
        fun resetSession() {}

        /**
         * SYNCHRONIZED lazy: several threads racing on first access still build exactly one
         * loader.
         */
        val instance: PradoInterstitialAdLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PradoInterstitialAdLoader()
        }
    }

    override fun getNewAdInstance(
        activity: Activity,
        instanceId: String
    ): KPFullScreenAd {
        return PradoInterstitialAd(activity, instanceId)
    }

    /**
     * Internal, so apps load interstitials through PradoInterstitialAd.load.
     */
    internal fun loadAd(
        activity: Activity,
        instanceId: String,
        callback: PradoInterstitialAdCallback
    ) {
        loadFullScreenAd(activity, instanceId, PradoInterstitialAdCallbackAdapter(callback))
    }

}
