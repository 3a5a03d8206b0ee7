/*
 * Carries the callbacks and mute setting for app-open, interstitial and rewarded ads. Size and
 * AdChoices settings are ignored. handleRequest copies the mute override from another
 * ScreenAdRequest, and onSuccess passes a loaded MediationScreenAd on to onAdLoaded.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenAdContentCallback
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS

internal open class ScreenAdRequest(format: AdFormat, casId: String)
    : AdRequest(format, casId), MediationAppOpenAdRequest,
    MediationInterstitialAdRequest,
    MediationRewardedAdRequest {

    var contentCallback: ScreenAdContentCallback? = null
    var adCallback: AdCallback? = null
    var loadCallback: LoadAdCallback? = null
    /**
     * Null means no explicit choice, so isStartVideoMuted falls back to the global mutedAdSounds
     * setting.
     */
    private var videoMuted: Boolean? = null

    override val isStartVideoMuted: Boolean
        get() = videoMuted ?: CAS.settings.mutedAdSounds

    override fun setVideoMuted(muted: Boolean) {
        videoMuted = muted
    }

    override fun setAdSize(value: AdSize) {
    }

    override fun setAdChoicesPlacement(placement: Int) {
        // Not implemented
    }

    override fun handleRequest(value: MediationAdUnitRequest) {
        // Only the mute override is copied, and a null there restores the global default.
        if (value !is ScreenAdRequest) return
        videoMuted = value.videoMuted
    }

    override fun onSuccess(value: MediationScreenAd) {
        onAdLoaded(null, value)
    }
}
