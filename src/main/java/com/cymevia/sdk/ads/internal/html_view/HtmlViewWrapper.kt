/*
 * Wraps a WebView with JavaScript enabled and gives the page PageBridge as KPBridge. Bridge calls
 * arrive on a web view thread and are posted to the main handler before they reach the
 * HtmlWebViewListener, so owners always hear events on the main thread. Main-frame load errors and
 * HTTP errors go to onLoadFailed. Owners set the listener, widget type and Activity and then call
 * loadHtml. setOnImpression must be set before the view is attached, and destroy detaches the
 * view, drops the listener and frees the web view.
 */
package com.cymevia.sdk.ads.internal.html_view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.cymevia.general.IViewVisibilityEventListener
import com.cymevia.general.ViewVisibilityEventListener
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.ScreenUtils
import com.cymevia.sdk.KPError
import com.cymevia.sdk.server.APIManager

/**
 * Holds the web view that shows a creative page, and the page's bridge to the SDK: the page's
 * script calls window.KPBridge (ready, reward, close, click, resize, widgetType), and the SDK calls
 * the page's onImpression() once the ad is seen.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class HtmlViewWrapper(context: Context?, apiManager: APIManager?, isBanner: Boolean) : FrameLayout(context!!) {

    /** The page's events, on the main thread. */
    interface HtmlWebViewListener {
        fun onReady()

        fun onLoadFailed(error: KPError)

        /**
         * Does nothing by default, so owners without rewards, such as banners, need not handle it.
         */
        fun onReward() {}

        fun onClose()

        fun onClick(url: String)
    }

    /** Passed along with invokeUrl by banner callers; it reports no events. */
    interface BannerInvokeUrlInterface

    /**
     * Bridge calls are posted here so that they run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read when each event runs. destroy sets it to null, so no event reaches the owner after
     * that.
     */
    private var listener: HtmlWebViewListener? = null
    private var activity: Activity? = null
    /**
     * While true, the page may resize the view through the bridge.
     */
    private var allowJSResize = true
    /**
     * Returned to the page by widgetType(); it is whatever setWidgetType last stored.
     */
    private var widgetType = ""

    /** What the page's script reaches as window.KPBridge; calls come on a web view thread. */
    inner class PageBridge {
        @JavascriptInterface
        fun ready() = onMain { listener?.onReady() }

        @JavascriptInterface
        fun reward() = onMain { listener?.onReward() }

        @JavascriptInterface
        fun close() = onMain { listener?.onClose() }

        @JavascriptInterface
        fun click(url: String) = onMain { listener?.onClick(url) }

        /** Resizes the ad to width x height dp, unless setAllowJSResize(false). */
        @JavascriptInterface
        fun resize(width: Int, height: Int) = onMain {
            // layoutParams is null until the view has a parent, so a resize before then does
            // nothing.
            val params = layoutParams
            if (allowJSResize && params != null) {
                // For example, resize(320, 50) sets the size to 320 by 50 dp, converted to pixels
                // by ScreenUtils.
                params.width = ScreenUtils.convertDpToPixel(width.toFloat()).toInt()
                params.height = ScreenUtils.convertDpToPixel(height.toFloat()).toInt()
                layoutParams = params
            }
        }

        @JavascriptInterface
        fun widgetType(): String = widgetType
    }

    /**
     * If creating the WebView throws, this is null and webViewInitialized is false; every use
     * below checks for null.
     */
    private val webView: WebView? = try {
        WebView(this.context).apply {
            settings.javaScriptEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            // A banner shows its whole page; full-screen pages may scroll.
            isVerticalScrollBarEnabled = !isBanner
            isHorizontalScrollBarEnabled = !isBanner
            // The page reaches these methods as window.KPBridge.
            addJavascriptInterface(PageBridge(), "KPBridge")
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Only a main-frame error fails the load; a failed subresource doesn't.
                    if (request.isForMainFrame) listener?.onLoadFailed(KPError(KPError.Type.noConnection))
                }

                /** A page the server fails to serve never gets ready, so it fails the load too. */
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                    if (request.isForMainFrame) listener?.onLoadFailed(KPError(KPError.Type.noConnection))
                }
            }
        }
    } catch (e: Exception) {
        KPLogger.e("HtmlViewWrapper", "Web view could not be created: ${e.message}")
        null
    }

    val webViewInitialized: Boolean = webView != null

    init {
        // The web view fills the wrapper, so the wrapper's size, including a resize, decides the
        // page's size.
        webView?.let { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    private fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** The Activity that click-throughs start from. */
    fun setInFocusActivityContext(activity: Activity?) {
        this.activity = activity
    }

    fun setAllowJSResize(allow: Boolean) {
        allowJSResize = allow
    }

    fun setHtmlWebViewListener(listener: HtmlWebViewListener?) {
        this.listener = listener
    }

    fun setWidgetType(widgetType: String) {
        this.widgetType = widgetType
    }

    fun loadHtml(url: String) {
        // Does nothing if the web view couldn't be created.
        webView?.loadUrl(url)
    }

    /**
     * Reports the impression once, when this view is first seen: to the page's onImpression() and
     * to the given block, posted so that it follows the show callbacks. Set it before the view is
     * attached.
     */
    fun setOnImpression(onImpression: () -> Unit) {
        // This flag is local to each call, so every setOnImpression gets its own once-only flag.
        var reported = false
        ViewVisibilityEventListener(this).setViewVisibilityEventListener(IViewVisibilityEventListener { visible ->
            if (visible && !reported) {
                reported = true
                // Posted, so both calls run after the code that attached the view, such as the
                // show callbacks.
                post {
                    // Calls the page's onImpression only if the page defines one.
                    webView?.evaluateJavascript("window.onImpression && onImpression()", null)
                    onImpression()
                }
            }
        })
    }

    /** Click-through: opens the landing URL outside the ad, from the in-focus Activity. */
    fun invokeUrl(url: String?, callback: BannerInvokeUrlInterface?) {
        val activity = activity
        // With no URL, an empty URL or no Activity, the click is only logged.
        if (url.isNullOrEmpty() || activity == null) {
            KPLogger.e("HtmlViewWrapper | no url or activity to open $url")
            return
        }
        try {
            // If no app can handle the ACTION_VIEW intent, startActivity throws and the error is
            // logged.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            KPLogger.e("HtmlViewWrapper | cannot open $url: ${e.message}")
        }
    }

    /** Leaves the view hierarchy and frees the web view. */
    fun destroy() {
        // The listener is cleared first, so callbacks that come during teardown are dropped.
        listener = null
        (parent as? ViewGroup)?.removeView(this)
        webView?.destroy()
    }
}
