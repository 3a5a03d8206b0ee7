/*
 * Holds a native ad's assets and tracks the one set of app views it is rendered in. The network
 * fills the assets through the public setters. renderInView hands the views to the network's hook
 * and reports a show and an impression to the ad's listener. detachFromView, which destroy also
 * runs, calls the detach hook for the stored views exactly once.
 */
package com.velvovik.mediation

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.sdk.nativead.NativeAdAssetViews

/**
 * A loaded native ad: the network sets its assets, the app reads them, puts them into its views
 * and calls [renderInView]; [detachFromView] takes the ad out again.
 */
abstract class MediationNativeAdContent(sourceId: Int, unitId: String) : MediationAdBase(sourceId, unitId) {
    var headline: String? = null
        private set
    var body: String? = null
        private set
    var callToAction: String? = null
        private set
    var adLabel: String? = null
        private set
    var starRating: Double? = null
        private set
    var reviewCount: Int? = null
        private set
    var iconUri: Uri? = null
        private set
    var mediaImageUri: Uri? = null
        private set
    var icon: Drawable? = null
        private set
    var mediaImage: Drawable? = null
        private set
    var hasVideoContent = false
        private set
    /** Width to height of the media content. */
    var mediaContentAspectRatio = 0f
        private set
    /** Least height of the media content view in pixels; 0 when any height fits. */
    var mediaContentHeightRequired = 0
        private set

    /**
     * Views of the current render; null when nothing is rendered, which makes repeated detaching
     * harmless.
     */
    private var rendered: Triple<ViewGroup, ViewGroup, NativeAdAssetViews>? = null

    /**
     * Public setters let the network write assets while the properties stay read-only outside this
     * class.
     */
    fun setHeadline(value: String?) { headline = value }
    fun setBody(value: String?) { body = value }
    fun setCallToAction(value: String?) { callToAction = value }
    fun setAdLabel(value: String?) { adLabel = value }
    fun setStarRating(value: Double?) { starRating = value }
    fun setReviewCount(value: Int?) { reviewCount = value }
    fun setIconUri(value: Uri?) { iconUri = value }
    fun setMediaImageUri(value: Uri?) { mediaImageUri = value }
    fun setIcon(value: Drawable?) { icon = value }
    fun setMediaImage(value: Drawable?) { mediaImage = value }
    fun setHasVideoContent(value: Boolean) { hasVideoContent = value }
    fun setMediaContentAspectRatio(value: Float) { mediaContentAspectRatio = value }
    fun setMediaContentHeightRequired(value: Int) { mediaContentHeightRequired = value }

    /** The network's ad choices mark, for the app to place in its ad view. */
    open fun createAdChoicesContentView(context: Context): View? = null

    /** The network's media view (image or video), for the app's media container. */
    open fun createMediaContentView(context: Context): View? = null

    /** The ad was put into the app's [view] inside [container]: the network registers [assets]. */
    open fun onRenderedInView(
        view: ViewGroup,
        container: ViewGroup,
        assets: NativeAdAssetViews,
        listener: MediationAdListener
    ) {
    }

    /** The ad was taken out of the views it was rendered in. */
    open fun onDetachFromView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
    }

    /**
     * Called by the app once its ad [view] in [container] shows this ad's assets: the clickable
     * [assets] are registered with the network and the impression is counted. A view the ad was
     * rendered in before is detached first.
     */
    fun renderInView(view: ViewGroup, container: ViewGroup, assets: NativeAdAssetViews) {
        // Detaching first moves the ad from an old view to a new one instead of leaving both
        // registered with the network.
        detachFromView()
        // Without a listener, as after destroy has cleared it, nothing is rendered or counted.
        val listener = getListener() ?: return
        onRenderedInView(view, container, assets, listener)
        // Stored only after the hook returns, so a hook that throws leaves nothing to detach and
        // counts no impression.
        rendered = Triple(view, container, assets)
        listener.onAdShowed(this)
        // Every render reports a show and an impression, so rendering the same ad twice counts
        // twice.
        listener.onAdImpression(this)
    }

    /** Called by the app when it takes this ad out of its views. */
    fun detachFromView() {
        val (view, container, assets) = rendered ?: return
        // Cleared before the hook runs, so a nested detach from inside onDetachFromView finds
        // nothing to do.
        rendered = null
        onDetachFromView(view, container, assets)
    }

    override fun destroy() {
        // Detaches while the ad is still intact; super.destroy then clears the listener, so later
        // renderInView calls do nothing.
        detachFromView()
        super.destroy()
    }
}
