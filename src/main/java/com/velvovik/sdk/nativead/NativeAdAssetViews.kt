/*
 * Holds the app's view for each native asset. getClickableViews answers with the list set
 * explicitly or, when none was set, every asset view that is not null.
 */
package com.velvovik.sdk.nativead

import android.view.View

/**
 * The app's views of a native ad's assets, and which of them open the ad when clicked.
 */
class NativeAdAssetViews {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: View? = null

    private var clickableViews: List<View>? = null

    /** Null makes every asset view that is set clickable. */
    fun setClickableViews(views: List<View>?) {
        clickableViews = views
    }

    /**
     * With only headlineView and iconView set, the fallback is [headlineView, iconView], in
     * argument order. An empty list passed to setClickableViews is not null, so it is returned as
     * it is instead of the fallback.
     */
    fun getClickableViews(): List<View> =
        clickableViews ?: listOfNotNull(headlineView, bodyView, callToActionView, iconView, mediaView)
}
