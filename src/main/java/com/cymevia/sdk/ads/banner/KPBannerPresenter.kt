/*
 * Runs one banner load for its KPBannerView. load asks the server's waterfall for a page, the view
 * loads that page, and the page's ready call marks the banner ready. show needs that ready state;
 * it lays the view out and sets up a single impression, and close frees the web view once. The
 * ready, shown and closed flags are shared by the page callbacks and the public calls, so ready is
 * reported once and any callback that comes after close is dropped.
 */
package com.cymevia.sdk.ads.banner

import android.content.ContentValues
import com.cymevia.general.WidgetType
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.internal.banner.KPBannerListener
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper

/**
 * Runs one banner load of a KPBannerView: waterfall request, creative page, show, impression and
 * close. KPBannerView makes a new presenter for every load.
 */
class KPBannerPresenter(private val view: KPBannerView) {
    /**
     * Gets every banner event; while it is null, events are dropped without error.
     */
    private var listener: KPBannerListener? = null
    private var bannerParameters = ContentValues()
    /**
     * Set only by the page's first ready; show refuses the banner until then.
     */
    private var ready = false
    /**
     * Stops a second show from setting up the impression again.
     */
    private var shown = false
    /**
     * Set once by close; after that the page, waterfall and impression callbacks report nothing.
     */
    private var closed = false

    private val htmlWebViewListener = object : HtmlViewWrapper.HtmlWebViewListener {
        override fun onReady() {
            if (!ready && !closed) {
                ready = true
                listener?.onBannerReady()
            }
        }

        override fun onLoadFailed(error: KPError) {
            // A failure after ready isn't reported, because the banner has already loaded.
            if (!ready && !closed) listener?.onBannerLoadFailed(error)
        }

        override fun onClose() {
            view.close()
        }

        override fun onClick(url: String) {
            view.invokeUrlInWebView(url, null)
        }
    }

    fun getHtmlWebViewInterface(): HtmlViewWrapper.HtmlWebViewListener = htmlWebViewListener

    /** Takes the banner size that the waterfall request sends. */
    fun init() {
        val size = view.getBannerDimensions()
        // Replaces the parameters instead of adding to them, so only the latest size is sent.
        bannerParameters = ContentValues().apply {
            put("banner_width", size.x)
            put("banner_height", size.y)
        }
    }

    fun setBannerListener(listener: KPBannerListener) {
        this.listener = listener
    }

    /** Asks the waterfall for a banner and loads its page; the page's ready makes the banner ready. */
    fun load(htmlViewWrapper: HtmlViewWrapper) {
        val apiManager = view.apiManager
        if (apiManager == null) {
            listener?.onBannerLoadFailed(KPError(KPError.Type.notInitialized))
            return
        }
        // The answer comes on the main thread. If close runs before it arrives, the answer is
        // dropped.
        apiManager.requestWaterfall(WidgetType.WIDGET_TYPE_BANNER.stringValue, bannerParameters) { url, error ->
            when {
                closed -> {}
                error != null -> listener?.onBannerLoadFailed(error)
                else -> view.startBannerWebLogic(url)
            }
        }
    }

    /** Lays the ready banner out; the impression comes when its web view is first seen. */
    fun show(htmlViewWrapper: HtmlViewWrapper?) {
        // A missing wrapper, a banner that isn't ready yet or one that is already closed all fail
        // with showFailed.
        if (htmlViewWrapper == null || !ready || closed) {
            listener?.onBannerShowFailed(KPError(KPError.Type.showFailed))
            return
        }
        if (!shown) {
            shown = true
            // Set before nativeShow, which attaches the web view.
            htmlViewWrapper.setOnImpression { if (!closed) listener?.onBannerImpression() }
        }
        // A repeated show lays the view out again and reports success again, but the impression is
        // still reported only once.
        view.nativeShow()
        listener?.onBannerShowSuccess()
    }

    /** Called by KPBannerView.close after hideInternal: frees the web view once, on the UI thread. */
    fun close(htmlViewWrapper: HtmlViewWrapper?) {
        // When the view has no Activity, this block never runs, so nothing is freed or reported.
        view.getActivity()?.runOnUiThread {
            if (!closed) {
                closed = true
                htmlViewWrapper?.destroy()
                listener?.onBannerClose()
            }
        }
    }
}
