// Stand-in for the Mintegral SDK: a native handler that loads one campaign for its unit and registers its views for clicks.
package com.mbridge.msdk.out

import android.view.View
import com.mbridge.msdk.foundation.entity.CampaignEx

open class MBNativeHandler(private val placementId: String?, private val unitId: String) {
    private var listener: NativeListener.NativeAdListener? = null

    fun setAdListener(listener: NativeListener.NativeAdListener?) {
        this.listener = listener
    }

    /** Loads one campaign whose assets name the unit, or fails with [loadError]. */
    fun load() {
        // Results reach the listener at once on the calling thread, whereas the Mintegral SDK
        // loads over the network and answers later.
        val listener = listener ?: return
        loadError?.let { return listener.onAdLoadError(it) }
        val base = "https://cdn.invalid/${placementId ?: "-"}/$unitId"
        listener.onAdLoaded(listOf(CampaignEx().apply {
            appName = "App $unitId"
            appDesc = "Native ad of unit $unitId"
            adCall = "Install"
            iconUrl = "$base/icon.png"
            imageUrl = "$base/image.png"
            imageSize = "1200x627"
            rating = 4.5
            numberRating = unitId.length
        }))
    }

    /** A click on any clickable view reports the campaign's click. */
    fun registerView(view: View, views: List<View>, campaign: Campaign) {
        views.forEach { it.setOnClickListener { listener?.onAdClick(campaign) } }
    }

    fun unregisterView(view: View?, views: List<View>, campaign: Campaign) {
        views.forEach { it.setOnClickListener(null) }
    }

    fun release() {
        listener = null
    }

    companion object {
        /** Test switch: when set, loads fail with this message. */
        @JvmField
        var loadError: String? = null
    }
}
