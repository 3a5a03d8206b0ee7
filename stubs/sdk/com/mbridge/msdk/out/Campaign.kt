// Stand-in for the Mintegral SDK: a native ad's assets, with its images made on demand.
package com.mbridge.msdk.out

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

open class Campaign {
    var appName: String? = null
    var appDesc: String? = null
    var adCall: String? = null
    var iconUrl: String? = null
    var imageUrl: String? = null
    var imageSize: String? = null
    var rating = 0.0
    var numberRating = 0
    var iconDrawable: Drawable? = null
    var bigDrawable: Drawable? = null

    /** Loads the next missing image, the icon first (type 2), then the big image (type 3); [imageError] fails it. */
    fun loadImageUrlAsyncWithBlock(listener: OnImageLoadListener) {
        // Calls back before returning and downloads nothing; Mintegral's method fetches the image
        // and calls back later.
        imageError?.let { return listener.loadError(it) }
        val icon = iconUrl
        if (iconDrawable == null && icon != null) {
            iconDrawable = drawableOf(icon)
            listener.loadSuccess(iconDrawable, 2)
        } else {
            imageUrl?.let { if (bigDrawable == null) bigDrawable = drawableOf(it) }
            listener.loadSuccess(bigDrawable, 3)
        }
    }

    // No image is fetched: each URL gets its own colour.
    private fun drawableOf(url: String): Drawable = ColorDrawable(0xFF000000.toInt() or (url.hashCode() and 0xFFFFFF))

    companion object {
        /** Test switch: when set, image loads fail with this message. */
        @JvmField
        var imageError: String? = null
    }
}
