/*
 * Contract of an app-facing full-screen ad: the app sets its callbacks, loads, and reads isLoaded
 * and contentInfo. In MediationTest, turning isAutoloadEnabled on without any load call is enough
 * to get the first ad, and a dismissal is followed by another load.
 */
package com.velvovik.sdk.screen

import android.content.Context
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * A full-screen ad of one format for one casId.
 */
interface ScreenAdContent {
    var contentCallback: ScreenAdContentCallback?
    /** The loaded or last shown ad, null before the first load. */
    val contentInfo: AdContentInfo?
    var onImpressionListener: OnAdImpressionListener?
    /** Loads again after a show and after changes to true. */
    var isAutoloadEnabled: Boolean
    val isLoaded: Boolean

    fun load(context: Context?)
    fun destroy()
}
