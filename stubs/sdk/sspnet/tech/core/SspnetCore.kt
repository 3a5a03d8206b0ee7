// Stand-in for the Sspnet SDK: loads and shows full-screen ads per placement, calling the one listener per ad type.
package sspnet.tech.core

import android.app.Activity
import sspnet.tech.unfiled.AdException
import java.util.Collections

/** Ad type 1 is interstitial, 3 is rewarded. A placement stays loaded from its load until shown or destroyed. */
object SspnetCore {
    /** Test switch: when set, every load fails with an AdException of this code. */
    @JvmField
    var loadErrorCode: Int? = null

    private var interstitialListener: InterstitialListener? = null
    private var rewardedListener: RewardedListener? = null
    private val loaded = Collections.synchronizedSet(HashSet<String>())

    fun setInterstitialListener(listener: InterstitialListener) {
        interstitialListener = listener
    }

    fun setRewardedListener(listener: RewardedListener) {
        rewardedListener = listener
    }

    fun canLoadAd(type: Int, placement: String): Boolean = (type == 1 || type == 3) && placement.isNotEmpty()

    fun isAdLoaded(type: Int, placement: String): Boolean = "$type/$placement" in loaded

    fun destroyAd(type: Int, placement: String) {
        loaded.remove("$type/$placement")
    }

    fun loadAd(activity: Activity, type: Int, placement: String) {
        val payload = AdPayload(placement)
        val code = loadErrorCode
        if (code != null) {
            val e = AdException(code, "No ad for $placement")
            if (type == 1) interstitialListener?.onInterstitialLoadFail(payload, e)
            else rewardedListener?.onRewardedLoadFail(payload, e)
            return
        }
        loaded.add("$type/$placement")
        if (type == 1) interstitialListener?.onInterstitialLoaded(payload)
        else rewardedListener?.onRewardedLoaded(payload)
    }

    /** The stand-in has no screen of its own: a show reports shown, the reward (rewarded) and closed at once. */
    fun showAd(activity: Activity, type: Int, placement: String) {
        val payload = AdPayload(placement)
        if (!loaded.remove("$type/$placement")) {
            val e = AdException(1, "$placement is not loaded")
            if (type == 1) interstitialListener?.onInterstitialShowFailed(payload, e)
            else rewardedListener?.onRewardedShowFailed(payload, e)
            return
        }
        if (type == 1) {
            interstitialListener?.run {
                onInterstitialShown(payload)
                onInterstitialClosed(payload)
            }
        } else {
            rewardedListener?.run {
                onRewardedShown(payload)
                onRewardedVideoStarted(payload)
                onRewardedVideoCompleted(payload)
                onUserRewarded(payload)
                onRewardedClosed(payload)
            }
        }
    }
}
