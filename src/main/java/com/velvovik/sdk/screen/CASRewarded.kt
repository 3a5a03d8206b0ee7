package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.RewardedAdLoader
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener
import com.cleversolutions.ads.android.CAS

/**
 * Rewarded video is a full-screen video ad format.
 */
class CASRewarded : ScreenAdContent {

    constructor(casId: String) : this(null, casId)

    constructor(context: Context?, casId: String) {
        // The context may be null; load accepts a context later.
        loader = RewardedAdLoader(context, casId)
    }

    private val loader: RewardedAdLoader

    override fun destroy() {
        loader.destroy()
    }

    /**
     * The getter reads from the loader, but the setter writes to its request, cast to
     * ScreenAdRequest.
     */
    override var contentCallback: ScreenAdContentCallback?
        get() = loader.contentCallback
        set(value) {
            (loader.request as ScreenAdRequest).contentCallback = value
        }

    override val contentInfo: AdContentInfo?
        get() = loader.contentInfo

    override var onImpressionListener: OnAdImpressionListener?
        get() = loader.impressionListener
        set(value) {
            loader.impressionListener = value
        }

    override var isAutoloadEnabled: Boolean
        get() = loader.autoLoad
        set(value) {
            // Goes through setAutoloadEnabled rather than assigning the field, so the loader can
            // react to the change.
            loader.setAutoloadEnabled(value)
        }

    override val isLoaded: Boolean
        get() = loader.isLoaded()

    /**
     * This a toggle property for permit or prohibit to return interstitial ad instead of rewarded ad
     * when rewarded ad didn't load.
     *
     * `true` - Allows replace rewarded to Interstitial ad.
     *
     * `false` - To prevent replace rewarded to Interstitial ads.
     *
     * If not set, the global CAS settings value is used.
     */
    var isExtraFillInterstitialAdEnabled: Boolean
        get() = loader.extraFillInterstitialAdEnabled ?: CAS.settings.allowInterstitialAdsWhenVideoCostAreLower
        set(value) {
            loader.extraFillInterstitialAdEnabled = value
        }

    /**
     * Starts the process of loading an ad.
     */
    override fun load(context: Context?) {
        loader.load(context)
    }

    /**
     * Starts the process of displaying an ad.
     *
     * Note: Appropriate ad must be loaded before call this method.
     *
     * @param activity The Activity to use to show the ad.
     * @param listener the listener that will be notified when the user can be rewarded.
     */
    fun show(activity: Activity, listener: OnRewardEarnedListener) {
        with(loader) {
            // Set before show so a reward earned during this show reaches it; this replaces any
            // earlier listener.
            rewardEarnedListener = listener
            show(activity)
        }
    }

    @Deprecated(
        message = "Use load() method with Context or Null instead",
        replaceWith = ReplaceWith("load(null)")
    )
    /**
     * Kept for compatibility; same as load(null).
     */
    fun load() {
        load(null)
    }
}
