/*
 * Loads and shows one full-screen ad. load asks the waterfall for the ad type, builds an
 * HtmlViewWrapper and loads the page. The page's ready call sets isLoaded and tells the listener.
 * show puts the wrapper and a close button in a black layout over the Activity's content and
 * starts the measurement session. Closing from the button or the page, and any failed load, all go
 * through destroy, which sets isClosed for good. A non-null adLayout means the ad is on screen,
 * and both the reward and finishing the session depend on it.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cymevia.general.parentalLock.CloseButtonView
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.omid.OMService
import com.cymevia.sdk.server.APIManager

/**
 * One full-screen ad: loaded through the waterfall into a web view, shown over the whole content
 * of its Activity with a close button. Once closed, destroyed or failed it is done, and its loader
 * makes a new one.
 */
open class KPFullScreenAd(
    private val activity: Activity,
    val instanceId: String,
    private val apiManager: APIManager,
    private val omService: OMService,
    private val expectedAdType: AdType
) {
    /** The Activity it belongs to, as its loader keys it. */
    val contextId: Int = activity.hashCode()
    /**
     * Only Rewarded grants a reward; for any other type, the page's reward calls are ignored.
     */
    val isRewarded: Boolean = expectedAdType == AdType.Rewarded

    /**
     * Set only by the page's first ready, and cleared by destroy.
     */
    var isLoaded = false
        private set
    var isClosed = false
        private set

    var internalFullScreenEventListener: FullScreenAdManager.IOnInterstitialEventListener? = null
    var rewardedEventListener: FullScreenAdManager.IOnInterstitialRewardedEventListener? = null

    private var htmlViewWrapper: HtmlViewWrapper? = null
    private var adLayout: FrameLayout? = null
    /**
     * Limits the ad to one reward.
     */
    private var rewardReported = false

    private val htmlWebViewListener = object : HtmlViewWrapper.HtmlWebViewListener {
        override fun onReady() {
            if (!isLoaded && !isClosed) {
                isLoaded = true
                internalFullScreenEventListener?.onAdLoaded()
            }
        }

        override fun onLoadFailed(error: KPError) {
            // A failure after ready is ignored, so a loaded ad stays loaded until it is closed.
            if (!isLoaded) failLoad(error)
        }

        /** Granted once, and only while shown. */
        override fun onReward() {
            // A non-null adLayout means show has run, so a reward before show is dropped.
            if (isRewarded && adLayout != null && !rewardReported) {
                rewardReported = true
                rewardedEventListener?.onRewardReceived()
            }
        }

        override fun onClose() {
            close()
        }

        override fun onClick(url: String) {
            htmlViewWrapper?.invokeUrl(url, null)
        }
    }

    /** Asks the waterfall for this ad type and loads the creative page; its ready loads the ad. */
    fun load() {
        // For example, AdType.Rewarded becomes "rewarded". This string is both the waterfall's ad
        // type and the page's widget type.
        val adType = expectedAdType.name.lowercase()
        apiManager.requestWaterfall(adType, null) { url, error ->
            if (isClosed) return@requestWaterfall
            // A waterfall error destroys the ad and reports onFailedToLoad.
            if (error != null) return@requestWaterfall failLoad(error)
            val wrapper = HtmlViewWrapper(activity, apiManager, false)
            // The wrapper is kept only if its web view could be created; otherwise the load fails
            // with loadFailedWebViewInit.
            if (!wrapper.webViewInitialized) return@requestWaterfall failLoad(KPError(KPError.Type.loadFailedWebViewInit))
            htmlViewWrapper = wrapper
            wrapper.setInFocusActivityContext(activity)
            wrapper.setHtmlWebViewListener(htmlWebViewListener)
            wrapper.setWidgetType(adType)
            // url is non-null here, because requestWaterfall passes a non-empty URL whenever the
            // error is null.
            wrapper.loadHtml(url!!)
        }
    }

    private fun failLoad(error: KPError) {
        // destroy runs first, so the ad is already closed when the loader hears of the failure and
        // replaces it.
        destroy()
        internalFullScreenEventListener?.onFailedToLoad(error)
    }

    /** Shows the loaded ad over the Activity's content; call it on the main thread. */
    fun show() {
        val wrapper = htmlViewWrapper
        // A non-null adLayout means the ad is already on screen, so a second show fails too.
        if (!isLoaded || isClosed || wrapper == null || adLayout != null) {
            internalFullScreenEventListener?.onAdFailedToShow(KPError(KPError.Type.showFailed))
            return
        }
        val layout = FrameLayout(activity)
        layout.setBackgroundColor(Color.BLACK)
        layout.addView(wrapper, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val closeButton = CloseButtonView(activity, Color.WHITE)
        closeButton.setOnClickListener { close() }
        layout.addView(closeButton, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // Set before addContentView attaches the wrapper, as setOnImpression requires.
        wrapper.setOnImpression { internalFullScreenEventListener?.onAdImpression() }
        adLayout = layout
        activity.addContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Started only here, which is why destroy finishes the session only when adLayout is set.
        omService.startSession(wrapper)
        internalFullScreenEventListener?.onAdShown()
    }

    private fun close() {
        // The button and the page may both close the ad; only the first close reports onClosed.
        if (isClosed) return
        destroy()
        internalFullScreenEventListener?.onClosed()
    }

    /** Removes the ad from the screen and frees its web view; the ad can't be used again. */
    fun destroy() {
        // Marks the ad as done first, so any page or waterfall callback that arrives later is
        // ignored.
        isClosed = true
        isLoaded = false
        (adLayout?.parent as? ViewGroup)?.removeView(adLayout)
        htmlViewWrapper?.let {
            // A session exists only if the ad was shown, which a non-null adLayout tells.
            if (adLayout != null) omService.finishSession(it)
            it.destroy()
        }
        adLayout = null
        htmlViewWrapper = null
    }
}
