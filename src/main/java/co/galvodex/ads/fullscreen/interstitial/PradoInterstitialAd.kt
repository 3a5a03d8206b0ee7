/*
 * An interstitial full-screen ad tied to Prado's API manager and the shared PradoOMService
 * instance. Its static load hands off to the loader singleton under a fixed instance ID.
 */
package co.galvodex.ads.fullscreen.interstitial

import android.app.Activity
import co.galvodex.omid.PradoOMService
import co.galvodex.sdk.Prado
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd

/**
 * Prado.apiManager is read during construction, so Prado.initialize must have run first.
 */
class PradoInterstitialAd(
    activity: Activity,
    instanceId: String
) : KPFullScreenAd(
    activity = activity,
    instanceId = instanceId,
    apiManager = Prado.apiManager,
    omService = PradoOMService.instance,
    expectedAdType = AdType.Interstitial
) {
    companion object {
        @JvmStatic
        fun load(
            activity: Activity,
            callback: PradoInterstitialAdCallback
        ) {
            PradoInterstitialAdLoader
                .instance
                .loadAd(activity, "PradoDefaultInstanceId", callback)
        }
    }
}
