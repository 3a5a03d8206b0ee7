/*
 * A rewarded full-screen ad bound to Prado's API manager and the shared PradoOMService instance.
 * Its static load routes through the rewarded loader singleton with a fixed instance ID.
 */
package co.galvodex.ads.fullscreen.rewarded

import android.app.Activity
import co.galvodex.omid.PradoOMService
import co.galvodex.sdk.Prado
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd

/**
 * Construction reads the lateinit Prado.apiManager, which throws unless Prado.initialize has run.
 */
class PradoRewardedAd(
    activity: Activity,
    instanceId: String
) : KPFullScreenAd(
    activity = activity,
    instanceId = instanceId,
    apiManager = Prado.apiManager,
    omService = PradoOMService.instance,
    expectedAdType = AdType.Rewarded
) {
    companion object {
        @JvmStatic
        fun load(
            activity: Activity,
            callback: PradoRewardedAdCallback
        ) {
            PradoRewardedAdLoader
                .instance
                .loadAd(activity, "KidozDefaultInstanceId", callback)
        }

    }
}
