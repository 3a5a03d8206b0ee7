/*
 * Loads rewarded ads through the inherited KPFullScreenAdLoader logic, using a single lazily
 * created loader. The getNewAdInstance override yields PradoRewardedAd objects, and callbacks are
 * wrapped in an adapter for the parent.
 */
package co.galvodex.ads.fullscreen.rewarded

import android.app.Activity
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAdLoader

class PradoRewardedAdLoader private constructor(): KPFullScreenAdLoader() {

    companion object {
        fun resetSession() {}

        /**
         * SYNCHRONIZED lazy guarantees one loader even under concurrent first use.
         */
        val instance: PradoRewardedAdLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            PradoRewardedAdLoader()
        }
    }

    override fun getNewAdInstance(
        activity: Activity,
        instanceId: String
    ): KPFullScreenAd {
        return PradoRewardedAd(activity, instanceId)
    }

    /**
     * Internal, so apps reach it only via PradoRewardedAd.load.
     */
    internal fun loadAd(
        activity: Activity,
        instanceId: String,
        callback: PradoRewardedAdCallback
    ) {
        loadFullScreenAd(activity, instanceId, PradoRewardedAdCallbackAdapter(callback))
    }
}
