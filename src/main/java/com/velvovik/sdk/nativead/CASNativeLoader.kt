/*
 * A public wrapper around NativeAdContentLoader: it forwards settings and listeners to it and sets
 * how many ads a load asks for. The content callback given at construction receives the results.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import com.velvovik.internal.content.nativead.NativeAdContentLoader
import com.velvovik.sdk.OnAdImpressionListener

class CASNativeLoader(
    context: Context,
    casId: String,
    callback: NativeAdContentCallback
) {
    private val loader = NativeAdContentLoader(context, casId, callback)

    var adChoicesPlacement: Int
        get() = loader.settings.adChoicesPlacement
        set(value) {
            loader.settings.adChoicesPlacement = value
        }

    var onImpressionListener: OnAdImpressionListener?
        get() = loader.impressionListener
        set(value) {
            loader.impressionListener = value
        }

    /**
     * Reports loading while a request is in flight or while the loader still counts ads to fetch.
     */
    val isLoading: Boolean
        get() = loader.isRequesting || loader.adsToLoad > 0

    var isStartVideoMuted: Boolean
        get() = loader.settings.startVideoMuted
        set(value) {
            loader.settings.startVideoMuted = value
        }

    /**
     * Makes an ad request
     */
    fun load() {
        // Same as load(1): one ad is requested.
        loader.adsToLoad = 1
        loader.load(null)
    }

    /**
     * Makes an ad request
     */
    fun load(maxNumberOfAds: Int) {
        // The count is passed on unchecked, so zero or a negative number is left to the loader.
        loader.adsToLoad = maxNumberOfAds
        loader.load(null)
    }
}
