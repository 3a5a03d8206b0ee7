/*
 * The MemoryManager that Prado hands to SDKContext. A session reset resets both full-screen loader
 * singletons, and a destroyed activity has its session cleared from both loaders, keyed by the
 * activity's hashCode.
 */
package co.galvodex.sdk

import android.app.Activity
import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAdLoader
import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAdLoader
import com.cymevia.general.MemoryManager

class PradoMemoryManager : MemoryManager {
    override fun resetSession() {
        PradoInterstitialAdLoader.instance.resetSession()
        PradoRewardedAdLoader.instance.resetSession()
    }

    override fun onActivityDestroyed(activity: Activity) {
        PradoInterstitialAdLoader.instance.clearActivitySession(activity.hashCode())
        PradoRewardedAdLoader.instance.clearActivitySession(activity.hashCode())
    }
}
