package com.velvovik.sdk.nativead

import android.content.Context
import com.velvovik.internal.content.nativead.NativeAdContentLoader
import com.velvovik.internal.content.nativead.NativeAdContentSettings
import com.velvovik.sdk.OnAdImpressionListener

class CASNativeLoader(
    context: Context,
    casId: String,
    callback: NativeAdContentCallback
) {
    private val loader = NativeAdContentLoader(context, casId, callback)

    /**
     * Settings are cast to NativeAdContentSettings; any other settings type throws
     * ClassCastException.
     */
    var adChoicesPlacement: Int
        get() = (loader.settings as NativeAdContentSettings).adChoicesPlacement
        set(value) {
            (loader.settings as NativeAdContentSettings).adChoicesPlacement = value
        }

    var onImpressionListener: OnAdImpressionListener?
        get() = loader.impressionListener
        set(value) {
            loader.impressionListener = value
        }

    /**
     * Also true while ads remain to load between requests, not only during an active request.
     */
    val isLoading: Boolean
        get() = loader.isRequesting || loader.adsToLoad > 0

    var isStartVideoMuted: Boolean
        get() = (loader.settings as NativeAdContentSettings).startVideoMuted
        set(value) {
            (loader.settings as NativeAdContentSettings).startVideoMuted = value
        }

    /**
     * Makes an ad request
     */
    fun load() {
        // Asks for exactly one ad.
        loader.adsToLoad = 1
        loader.load(null)
    }

    /**
     * Makes an ad request
     */
    fun load(maxNumberOfAds: Int) {
        // maxNumberOfAds is stored as given, with no range check here.
        loader.adsToLoad = maxNumberOfAds
        loader.load(null)
    }
}
