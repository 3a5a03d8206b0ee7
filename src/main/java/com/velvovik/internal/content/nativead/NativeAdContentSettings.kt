/*
 * Holds the native options. Once startVideoMuted is written it no longer follows the global
 * setting, because nothing here sets videoMuted back to null.
 */
package com.velvovik.internal.content.nativead

import com.cleversolutions.ads.android.CAS

/**
 * Options of a native ad load, shared by the loader's request and its sub-requests.
 */
internal class NativeAdContentSettings {
    /** Corner of the ad choices mark: 0 top left, 1 top right, 2 bottom right, 3 bottom left. */
    @Volatile
    var adChoicesPlacement = 1

    private var videoMuted: Boolean? = null

    /** Null falls back to the global muted-sounds setting. */
    var startVideoMuted: Boolean
        get() = videoMuted ?: CAS.settings.mutedAdSounds
        set(value) {
            videoMuted = value
        }
}
