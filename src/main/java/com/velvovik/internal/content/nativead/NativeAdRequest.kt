/*
 * Maps MediationNativeAdRequest onto a NativeAdContentSettings object. The mute and ad-choices
 * setters write into that object and the size setter does nothing. handleRequest makes a
 * sub-request use its parent's settings object itself, so a write through either request is seen
 * by both.
 */
package com.velvovik.internal.content.nativead

import com.cleversolutions.ads.AdSize
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

/**
 * Request of native ads; its options are the loader's [NativeAdContentSettings].
 */
internal open class NativeAdRequest(casId: String) : AdRequest(AdFormat.NATIVE, casId), MediationNativeAdRequest {
    @JvmField
    var settings = NativeAdContentSettings()

    override fun isStartVideoMuted(): Boolean = settings.startVideoMuted

    override fun setVideoMuted(value: Boolean) {
        settings.startVideoMuted = value
    }

    override fun setAdChoicesPlacement(value: Int) {
        settings.adChoicesPlacement = value
    }

    /** Native ads have no size. */
    override fun setAdSize(value: AdSize) {
    }

    /** Takes the settings of the loader's request. */
    override fun handleRequest(request: MediationAdUnitRequest) {
        // The reference is shared, not copied; other request types are ignored.
        if (request is NativeAdRequest) settings = request.settings
    }

    override fun onSuccess(ad: MediationNativeAdContent) {
        onAdLoaded(null, ad)
    }
}
