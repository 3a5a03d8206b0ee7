/*
 * Hosts an HTML banner ad in a web view that sits inside a FrameLayout child of this
 * RelativeLayout, and sizes and aligns that child through layout rules. load() runs on the UI
 * thread: it builds a new presenter and web view, wires bannerListener, and hands the web view to
 * the presenter. The presenter reports back through bannerListener, which forwards each event to
 * mCallback and can trigger show(). nativeShow() puts this view over the activity content and
 * moves the web view into the frame; hideInternal() takes it out again and parks the web view at
 * zero size. A host that embeds the view itself must call setLayoutWithoutShowing() before the
 * banner is shown.
 */
package com.cymevia.sdk.ads.banner

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.cymevia.general.WidgetType
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.ScreenUtils
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.internal.banner.KPBannerListener
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.server.APIManager

open class KPBannerView: RelativeLayout {

    val TAG = "KPBannerView"

    /**
     * When true, sizes come from getSmartBannerDimensions and every layout change of this view
     * re-applies them. When false, the fixed 320x50 dp size is used.
     */
    private var mSmartBanner: Boolean = false
    /**
     * Gets every presenter event through bannerListener; while null, those events are dropped.
     */
    var mCallback: BannerAdCallback? = null
    /**
     * Set only when the view is built with an Activity; while null, load and show return at once.
     */
    private var mActivity: Activity? = null
    /**
     * Null keeps only the horizontal centering rule on the frame.
     */
    private var mBannerPosition: Position? = null

    private val ACTIVITY_CONTEXT_REQUIRED = "Banner | requires Activity context to show a banner."
    private val ERROR_REQUESTED_LOAD_EMPTY_URL = "Banner | banner requested to load empty url."
    private val VIEW_HIERARCHY_MODE_WITHOUT_FLAG = "Unable to add overlay banner. If you're trying to add this banner to your view hierarchy, " + "please call setLayoutWithoutShowing() first."
    /**
     * Replaced on each load; layout and hideInternal move it between frameLayout and the activity
     * content.
     */
    private var mHtmlViewWrapper: HtmlViewWrapper? = null

    private var kpBannerPresenter: KPBannerPresenter? = null
    /**
     * The only child this view keeps. Its layout params carry the banner size and alignment rules,
     * and it stays null when init gets no Activity.
     */
    private var frameLayout: FrameLayout? = null

    /**
     * Width-to-height ratio. For example, a shorter screen side of 1080 px gives 1080 / 6.4 =
     * 168.75, which is truncated to 168.
     */
    private val BANNER_RATIO = 6.4f

    /**
     * When true, nativeShow and hideInternal neither add this view to the activity nor remove it
     * from its parent, so the host owns its placement.
     */
    private var mLayoutWithoutShowing: Boolean = false
    private var BANNER_BACKGROUND_COLOR : Int = Color.TRANSPARENT

    /**
     * When true, onBannerReady calls show right after onAdLoaded.
     */
    var mAutoShow: Boolean = true
    /**
     * Read only when load builds a web view, so it must be set before load to reach it.
     */
    var apiManager: APIManager? = null

    enum class Position {
        CENTER,
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER
    }

    /**
     * Every constructor ends in init, so each form needs an Activity context for the banner to
     * work.
     */
    constructor(context: Context?) : super(context) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }

    /**
     * With a non-Activity context it only logs, which leaves mActivity and frameLayout null.
     */
    fun init(context: Context?) {
        if (context == null || context !is Activity) {
            KPLogger.e(ACTIVITY_CONTEXT_REQUIRED)
            return
        }
        mActivity = context
        mLayoutWithoutShowing = false
        frameLayout = FrameLayout(context)
    }


    @Synchronized
    fun load() {
        if (null == mActivity) {
            return
        }
        // Runs on the UI thread. Every call frees the previous web view, then builds a new
        // presenter and a new web view.
        mActivity!!.runOnUiThread {
            mHtmlViewWrapper?.destroy()
            // The presenter must exist before the web view, because createBannerWebView takes the
            // web view listener from kpBannerPresenter.
            createBannerPresenter()
            createBannerWebView()
            kpBannerPresenter?.init()
            // The listener is set before load so that ready and failure events reach mCallback.
            kpBannerPresenter?.setBannerListener(bannerListener)
            // If the web view failed to initialize, the presenter never loads and the caller gets
            // loadFailedWebViewInit.
            if (mHtmlViewWrapper != null && mHtmlViewWrapper!!.webViewInitialized) {
                kpBannerPresenter?.load(mHtmlViewWrapper!!)
            } else {
                mCallback?.onAdFailedToLoad(KPError(KPError.Type.loadFailedWebViewInit))
            }
        }
    }

    @Synchronized
    fun show() {
        if (null == mActivity) {
            return
        }
        // Before the first load the presenter is null, so this does nothing.
        mActivity!!.runOnUiThread { kpBannerPresenter?.show(mHtmlViewWrapper) }
    }

    @Synchronized
    fun close() {
        // Unlike load and show, this runs on the calling thread: it hides the views first and then
        // tells the presenter to close.
        hideInternal()
        kpBannerPresenter?.close(mHtmlViewWrapper)
    }

    @Synchronized
    protected fun setBannerAdCallback(callback: BannerAdCallback) {
        mCallback = callback
    }

    fun setAutoShow(autoShow: Boolean) {
        mAutoShow = autoShow
    }

    @Synchronized
    fun setBannerPosition(bannerPosition: Position?) {
        mBannerPosition = bannerPosition
        // Takes effect at once by rebuilding the frame's layout params.
        setHtmlViewWrapperLPs()
    }

    fun setLayoutWithoutShowing() {
        // Must be called before nativeShow. Otherwise adding a view that already has a parent
        // throws, and nativeShow logs VIEW_HIERARCHY_MODE_WITHOUT_FLAG.
        mLayoutWithoutShowing = true
    }

    /**
     * ==================================================
     * Hide and Show
     * ==================================================
     */
    fun hideInternal() {
        // Removes this view from its parent and moves the web view into the activity content with
        // 0x0 params, so the web view stays attached to the window without taking space.
        KPLogger.d("KPBannerPresenter | hideInternal() 0")
        if (mLayoutWithoutShowing) {
            return
        }
        KPLogger.d("KPBannerPresenter | hideInternal() 1")
        val parent = parent
        if (null != parent) {
            KPLogger.d("KPBannerPresenter | hideInternal() 2")
            (parent as ViewGroup).removeView(this)
        }

        val webViewParent = mHtmlViewWrapper?.parent
        if (null != webViewParent) {
            (webViewParent as ViewGroup).removeView(mHtmlViewWrapper)
        }

        val hiddenParams = ViewGroup.LayoutParams(0, 0)
        mHtmlViewWrapper?.let { mActivity?.addContentView(it, hiddenParams) }
    }
    /**
     * Unless the host owns placement, adds this view over the whole activity content. In both
     * cases it then puts the web view in the frame.
     */
    fun nativeShow() {
        KPLogger.d("KPBannerPresenter | nativeShow() 0")
        if (!mLayoutWithoutShowing) {
            KPLogger.d("KPBannerPresenter | nativeShow() 1")
            try {
                KPLogger.d("KPBannerPresenter | nativeShow() 2")
                val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                mActivity?.addContentView(this, layoutParams)
            } catch (e: IllegalStateException) {
                KPLogger.d("KPBannerPresenter | nativeShow() 3")
                KPLogger.e(TAG, VIEW_HIERARCHY_MODE_WITHOUT_FLAG)
            }
        }

        layout()
    }

    private fun layout() {
        // Clears any children and re-adds the frame. The web view must be detached from where
        // hideInternal parked it, because addView throws for a child that still has a parent.
        removeAllViews()
        addView(frameLayout)
        if (mHtmlViewWrapper?.parent != null) {
            (mHtmlViewWrapper?.parent as ViewGroup).removeView(mHtmlViewWrapper)
        }
        frameLayout?.addView(mHtmlViewWrapper, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
    }

    private fun setBannerBackground() {
        mHtmlViewWrapper?.setBackgroundColor(BANNER_BACKGROUND_COLOR)
    }

    /**
     * Uses the shorter screen side as width. For example, 1080x2340 gives 1080x168.
     */
    fun getBannerDimensions(): Point {
        val screenSize = Utils.getScreenSize(mActivity, true)
        val width = Math.min(screenSize.x, screenSize.y)
        val height = (width / BANNER_RATIO).toInt()
        return Point(width, height)
    }

    private fun getRealBannerDimensions(): Point {
        // At 3 px per dp this gives 960x150.
        val width = ScreenUtils.convertDpToPixel(320f).toInt()
        val height = ScreenUtils.convertDpToPixel(50f).toInt()
        return Point(width, height)
    }

    private fun getSmartBannerDimensions(): Point {
        val point = Utils.getScreenSize(mActivity, true)
        var height = (point.x / BANNER_RATIO).toInt()
        // base height in dp chosen by screen density
        val density = ScreenUtils.getDensityDpi(context).toInt()
        // Each integer density falls into exactly one of these three ranges, so the ratio-based
        // height from the line above is always replaced. For example, density 480 gives 50.
        if (density <= 400) {
            height = 32
        }
        if (401 <= density && density < 721) {
            height = 50
        }
        if (density > 720) {
            height = 90
        }
        // minimum height in dp by device type, orientation and screen size
        val screenInches = ScreenUtils.getDeviceScreenSizeInInches(context)
        val rotation = ScreenUtils.getScreenOrientation(context as Activity)
        var newSmartBannerHeight = height
        // For example, a 10.1-inch tablet in landscape at density 320 starts at 32 and is raised
        // to max(90, 32) = 90. A tablet under 7 inches keeps its base height in either
        // orientation.
        if (ScreenUtils.getIsTablet(context)) {
            when (rotation) {
                Configuration.ORIENTATION_LANDSCAPE -> if (screenInches < 7.0) {
                } else if (screenInches >= 7.0 && screenInches < 10.0) {
                    newSmartBannerHeight = Math.max(50, newSmartBannerHeight)
                } else if (screenInches >= 10.0) {
                    newSmartBannerHeight = Math.max(90, newSmartBannerHeight)
                }
                Configuration.ORIENTATION_PORTRAIT -> if (screenInches >= 7.0 && screenInches < 10.0) {
                    newSmartBannerHeight = Math.max(90, newSmartBannerHeight)
                } else if (screenInches >= 10.0) {
                    newSmartBannerHeight = Math.max(90, newSmartBannerHeight)
                }
            }
        } else {
            // Phones get at least 50 dp in portrait and 32 dp in landscape. An orientation that is
            // neither leaves the height unchanged.
            if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                newSmartBannerHeight = Math.max(50, height)
            }
            if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
                newSmartBannerHeight = Math.max(32, height)
            }
        }
        // Heights are in dp until here. The width stays the raw screen x from getScreenSize.
        newSmartBannerHeight = ScreenUtils.convertDpToPixel(newSmartBannerHeight.toFloat()).toInt()
        return Point(point.x, newSmartBannerHeight)
    }

    private fun createBannerPresenter() {
        // A new presenter on every load, holding this view.
        kpBannerPresenter = KPBannerPresenter(this)
    }

    private fun createBannerWebView() {
        mHtmlViewWrapper = HtmlViewWrapper(mActivity, apiManager, true)
        mHtmlViewWrapper?.setInFocusActivityContext(mActivity)
        mHtmlViewWrapper?.setAllowJSResize(false)
        setHtmlViewWrapperLPs()
        mHtmlViewWrapper?.setHtmlWebViewListener(kpBannerPresenter?.getHtmlWebViewInterface())
        setBannerBackground()
        // Registered once per view, however many loads build a web view.
        this.removeOnLayoutChangeListener(smartBannerLayoutListener)
        this.addOnLayoutChangeListener(smartBannerLayoutListener)
    }

    /**
     * Since this runs after each layout pass, a rotation re-sizes a smart banner with the new
     * screen metrics.
     */
    private val smartBannerLayoutListener = View.OnLayoutChangeListener { _: View?, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int, _: Int ->  if (mSmartBanner) setHtmlViewWrapperLPs() }

    private fun setHtmlViewWrapperLPs() {
        val newBannerDimensions: Point = if (mSmartBanner) {
            getSmartBannerDimensions()
        } else {
            getRealBannerDimensions()
        }

        val width = newBannerDimensions.x
        val height = newBannerDimensions.y
        // Null until the first call; after that, the params are the RelativeLayout.LayoutParams
        // set at the end of this method.
        val lP = frameLayout?.layoutParams
        val layoutParams = if (lP != null) {
            lP as RelativeLayout.LayoutParams
            // Passing 0 clears a rule, so the old alignment is gone before the new one is added.
            // For example, going from TOP_LEFT to BOTTOM_CENTER drops the top and left rules and
            // then adds the bottom rule.
            lP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
            lP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
            lP.addRule(RelativeLayout.CENTER_VERTICAL, 0)
            lP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
            lP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            lP.width = width
            lP.height = height
            lP
        } else {
            RelativeLayout.LayoutParams(width, height)
        }

        // Added for every position, including left and right ones, and never cleared.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        if (mBannerPosition != null) {
            when (mBannerPosition) {
                Position.CENTER -> layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                Position.TOP_CENTER -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                Position.BOTTOM_CENTER -> layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                Position.TOP_LEFT -> {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                Position.TOP_RIGHT -> {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                Position.BOTTOM_LEFT -> {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                Position.BOTTOM_RIGHT -> {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                else -> {}
            }
        }

        frameLayout?.layoutParams = layoutParams
    }

    /**
     * Maps each presenter event one-to-one onto a BannerAdCallback method.
     */
    private val bannerListener = object : KPBannerListener {
        override fun onBannerClose() {
            mCallback?.onAdClosed()
        }

        override fun onBannerImpression() {
            mCallback?.onAdImpression()
        }

        override fun onBannerLoadFailed(kpError: KPError) {
            mCallback?.onAdFailedToLoad(kpError)
        }

        override fun onBannerReady() {
            mCallback?.onAdLoaded()
            if (mAutoShow) {
                show()
            }
        }

        override fun onBannerShowFailed(kpError: KPError) {
            mCallback?.onAdFailedToShow(kpError)
        }

        override fun onBannerShowSuccess() {
            mCallback?.onAdShown()
        }
    }

    fun getActivity(): Activity? {
        return mActivity
    }

    fun startBannerWebLogic(url: String?){
        // TextUtils.isEmpty is also true for null, so url is non-null after this check.
        if (TextUtils.isEmpty(url)) {
            KPLogger.e(ERROR_REQUESTED_LOAD_EMPTY_URL)
            return
        }
        // The widget type is set before loadHtml so the wrapper knows what it is loading.
        mHtmlViewWrapper?.setWidgetType(WidgetType.WIDGET_TYPE_BANNER.stringValue)
        mHtmlViewWrapper?.loadHtml(url!!)
    }
    fun invokeUrlInWebView(
        landingUrl: String?,
        bannerInvokeUrlInterface: HtmlViewWrapper.BannerInvokeUrlInterface?
    ) {
        // Does nothing before the first load, while the web view is null.
        mHtmlViewWrapper?.invokeUrl(landingUrl, bannerInvokeUrlInterface)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the child views after a configuration change, once load has made the web view.
        if (mHtmlViewWrapper != null) layout()
    }
}
