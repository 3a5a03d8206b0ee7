package com.velvovik.sdk.screen

import android.app.Activity
import android.content.Context
import com.velvovik.internal.content.screen.AppOpenScreenAd
import com.velvovik.internal.content.screen.ScreenAdRequest
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.OnAdImpressionListener

/**
 * App Open is a format that shows an ad when user moves application to the foreground.
 */
class CASAppOpen : ScreenAdContent {

    constructor(casId: String) : this(null, casId)

    /**
     * The context may be null; load accepts a context later.
     */
    constructor(context: Context?, casId: String) {
        loader = AppOpenScreenAd(context, casId)
    }

    /**
     * All state lives in the loader; this class only forwards to it.
     */
    private val loader: AppOpenScreenAd

    override fun destroy() {
        loader.destroy()
    }

    /**
     * The getter reads from the loader, but the setter writes to its request, cast to
     * ScreenAdRequest.
     */
    override var contentCallback: ScreenAdContentCallback?
        get() = loader.contentCallback
        set(value) {
            (loader.request as ScreenAdRequest).contentCallback = value
        }

    override val contentInfo: AdContentInfo?
        get() = loader.contentInfo

    override var onImpressionListener: OnAdImpressionListener?
        get() = loader.impressionListener
        set(value) {
            loader.impressionListener = value
        }

    override var isAutoloadEnabled: Boolean
        get() = loader.autoLoad
        set(value) {
            // Goes through setAutoloadEnabled rather than assigning the field, so the loader can
            // react to the change.
            loader.setAutoloadEnabled(value)
        }

    override val isLoaded: Boolean
        get() = loader.isLoaded()

    /**
     * Enable or disable automatic display of the ad when the user opens the application.
     *
     * `true` If Ad ready, When application returned to foreground show it.
     * `false` - When opened application show ad manually.
     */
    var isAutoshowEnabled: Boolean
        get() = loader.autoShowEnabled
        set(value) {
            // Goes through setAutoShow rather than assigning the field directly.
            loader.setAutoShow(value)
        }

    /**
     * Starts the process of loading an ad.
     */
    override fun load(context: Context?) {
        loader.load(context)
    }

    /**
     * Starts the process of displaying an ad.
     *
     * Note: Appropriate ad must be loaded before call this method.
     *
     * @param activity The Activity to use to show the ad.
     */
    fun show(activity: Activity) {
        // Forwards to the loader; an ad must already be loaded.
        loader.show(activity)
    }

    @Deprecated(
        message = "Use load() method with Context or Null instead",
        replaceWith = ReplaceWith("load(null)")
    )
    /**
     * Kept for compatibility; same as load(null).
     */
    fun load() {
        load(null)
    }
}
