/*
 * Exercises the Prado SDK end to end under Robolectric against a local PradoServer, whose URL
 * setUp installs in TestUtils. The PageWebView shadow remembers each web view that loads a page.
 * page() picks that view up, checks the creative URL and returns its KPBridge object, through
 * which a test plays the creative's ready, reward and close. Events turns every callback into a
 * line of text, so most tests end by comparing the whole sequence. Static state (PageWebView.last,
 * TestUtils.serverUrl, the AdvertisingIdClient fields) is reset around each test.
 */
package co.galvodex

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import co.galvodex.ads.banners.PradoBannerAdCallback
import co.galvodex.ads.banners.PradoBannerView
import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAd
import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAdCallback
import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAd
import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAdCallback
import co.galvodex.sdk.Prado
import co.galvodex.sdk.PradoError
import co.galvodex.sdk.PradoInitializationListener
import com.cymevia.general.parentalLock.CloseButtonView
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.utils.TestUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebSettings
import org.robolectric.shadows.ShadowWebView
import stubs.PradoServer

/** Remembers the last web view that loaded a page, so a test can play the page through its bridge. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        // realView is the WebView this shadow belongs to; it is stored only after super.loadUrl,
        // so the URL is already recorded when page() looks.
        last = realView as WebView
    }

    /**
     * Kept in the companion because Robolectric makes one shadow per view and the test holds no
     * reference to it.
     */
    companion object {
        /**
         * Reset to null in setUp and by page() after each read, so a wait on it only ends for a
         * page loaded since.
         */
        var last: WebView? = null
    }
}

/** Records every callback as a line of text. */
class Events : PradoInitializationListener, PradoBannerAdCallback, PradoInterstitialAdCallback, PradoRewardedAdCallback {
    /**
     * One entry per callback in arrival order, e.g. "loaded", "shown", "impression", "closed".
     */
    val log = mutableListOf<String>()
    /**
     * The last ad a loaded callback delivered; every other event leaves it as it was.
     */
    var ad: Any? = null

    /**
     * The default argument keeps the current ad, so only the interstitial and rewarded onAdLoaded
     * overloads change it; the banner's onAdLoaded() passes nothing.
     */
    private fun on(event: String, ad: Any? = this.ad) {
        log += event
        this.ad = ad
    }

    override fun onInitSuccess() = on("init")
    override fun onInitError(error: String) = on("init error")
    override fun onAdLoaded() = on("loaded")
    override fun onAdLoaded(ad: PradoInterstitialAd) = on("loaded", ad)
    override fun onAdLoaded(ad: PradoRewardedAd) = on("loaded", ad)
    /**
     * Only load failures record their code, e.g. "failed 10404"; init and show failures log fixed
     * text.
     */
    override fun onAdFailedToLoad(error: PradoError) = on("failed ${error.code}")
    override fun onAdShown() = on("shown")
    override fun onAdShown(ad: PradoInterstitialAd) = on("shown")
    override fun onAdShown(ad: PradoRewardedAd) = on("shown")
    override fun onAdFailedToShow(error: PradoError) = on("show failed")
    override fun onAdFailedToShow(ad: PradoInterstitialAd, error: PradoError) = on("show failed")
    override fun onAdFailedToShow(ad: PradoRewardedAd, error: PradoError) = on("show failed")
    override fun onAdImpression() = on("impression")
    override fun onAdImpression(ad: PradoInterstitialAd) = on("impression")
    override fun onAdImpression(ad: PradoRewardedAd) = on("impression")
    override fun onAdClosed() = on("closed")
    override fun onAdClosed(ad: PradoInterstitialAd) = on("closed")
    override fun onAdClosed(ad: PradoRewardedAd) = on("closed")
    override fun onRewardReceived(ad: PradoRewardedAd) = on("reward")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class PradoTest {
    /**
     * Each test gets its own server; tearDown closes it.
     */
    private val server = PradoServer()
    /**
     * A var because activityDestructionAndNewSessionLetTheAdsGo swaps in a new activity; the
     * getter below always reads through the current controller.
     */
    private var controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity: Activity get() = controller.get()

    @Before
    fun setUp() {
        // Sends the SDK's requests to this server; tearDown sets it back to null.
        TestUtils.serverUrl = server.url
        PageWebView.last = null
        // No Play services here: the advertising id lookup must not wait for it.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
    }

    @After
    fun tearDown() {
        server.close()
        TestUtils.serverUrl = null
        // These AdvertisingIdClient fields are static, so values set by the consent test would
        // otherwise carry into later tests.
        AdvertisingIdClient.id = null
        AdvertisingIdClient.limited = false
    }

    /**
     * Passes null where the other test classes pass their event list.
     */
    private fun waitFor(condition: () -> Boolean) = testing.waitFor(null, condition)

    /**
     * The first log line, "init" or "init error", ends the wait. A token other than server.token,
     * as in loadFailuresCarryTheirCodes, gets "init error".
     */
    private fun initialize(token: String = server.token): Events {
        val events = Events()
        Prado.initialize(activity, server.publisherId, token, events)
        waitFor { events.log.isNotEmpty() }
        return events
    }

    /** The creative page the SDK loaded, after checking it is the one the server answered with. */
    private fun page(adType: String): HtmlViewWrapper.PageBridge {
        // Waits for any web view to load a page, then clears last so the next call waits for a
        // newer one.
        waitFor { PageWebView.last != null }
        val webView = shadowOf(PageWebView.last)
        PageWebView.last = null
        // For adType "banner" the expected URL is the server URL followed by
        // /creative/banner.html.
        assertEquals("${server.url}/creative/$adType.html", webView.lastLoadedUrl)
        return webView.getJavascriptInterface("KPBridge") as HtmlViewWrapper.PageBridge
    }

    /**
     * fill = false skips page() entirely; it is used where the load is expected to fail before any
     * creative page exists.
     */
    private fun loadInterstitial(events: Events = Events(), fill: Boolean = true): Events {
        PradoInterstitialAd.load(activity, events)
        if (fill) page("interstitial").ready()
        waitFor { events.log.isNotEmpty() }
        return events
    }

    /**
     * getValue throws if no waterfall request has reached the server yet, so call this only after
     * a load has made one.
     */
    private fun waterfallRequest(): Map<String, String> = server.lastRequest.getValue("/api/waterfall")

    /**
     * Depth-first: returns root if it matches, otherwise the first match among its children in
     * child order, or null when none matches.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun initializeSendsTheBasicParameters() {
        // Set before initialize so the init request carries it: "flutter" reaches the server as
        // ext "android_flutter", and "3.1" arrives unchanged.
        Prado.setExtension("flutter", "3.1")
        assertEquals(listOf("init"), initialize().log)
        assertTrue(Prado.isInitialized)
        // The init request's parameters as the server parsed them, keyed by name.
        val request = server.lastRequest.getValue("/api/initSDK")
        assertEquals("prado", request["sdk"])
        assertEquals(Prado.getSDKVersion(), request["actual_sdk_version"])
        assertEquals("android_flutter", request["ext"])
        assertEquals("3.1", request["ext_version"])
    }

    @Test
    fun bannerLoadsShowsAndCloses() {
        initialize()
        val events = Events()
        val banner = PradoBannerView(activity)
        banner.setBannerCallback(events)
        banner.setBannerPosition(PradoBannerView.Position.BOTTOM_CENTER)
        // A close and a configuration change before any load have no web view to act on.
        banner.close()
        // Delivered before any load. Together with the close above, it adds nothing to the log, as
        // the final list shows.
        banner.dispatchConfigurationChanged(activity.resources.configuration)
        banner.load()
        page("banner").ready()
        // The first impression ends the wait, with loaded and shown already logged before it.
        waitFor { "impression" in events.log }
        assertTrue(banner.isAttachedToWindow)
        // Loading again frees the shown web view: the frame holds only the new one.
        banner.load()
        page("banner").ready()
        waitFor { events.log.count { it == "impression" } == 2 }
        // getChildAt(0) is the banner's frame; after the second load it holds one web view, not
        // two.
        assertEquals(1, (banner.getChildAt(0) as ViewGroup).childCount)
        banner.close()
        // There is only one "closed": the close before the first load reported nothing.
        assertEquals(listOf("loaded", "shown", "impression", "loaded", "shown", "impression", "closed"), events.log)
    }

    @Test
    fun interstitialShowsUntilTheCloseButton() {
        initialize()
        val events = loadInterstitial()
        // Events.ad holds the ad from the onAdLoaded overload that receives it.
        val ad = events.ad as PradoInterstitialAd
        assertTrue(ad.isLoaded)
        ad.show()
        waitFor { "impression" in events.log }
        // The !! fails the test here if no CloseButtonView was added to the activity's window
        // during the show.
        find(activity.window.decorView, CloseButtonView::class.java)!!.performClick()
        assertEquals(listOf("loaded", "shown", "impression", "closed"), events.log)
        // After the click the ad reports itself closed, and the button is gone from the window.
        assertTrue(ad.isClosed)
        assertNull(find(activity.window.decorView, CloseButtonView::class.java))
    }

    @Test
    fun rewardedGrantsTheRewardThePageSends() {
        initialize()
        val events = Events()
        PradoRewardedAd.load(activity, events)
        // The page is kept so the test can still send reward and close after the show.
        val page = page("rewarded")
        page.ready()
        waitFor { events.ad != null }
        (events.ad as PradoRewardedAd).show()
        // reward is sent twice, but the log expects a single "reward", so the second is not passed
        // on.
        page.reward()
        page.reward()
        // Closing from the page rather than a button still ends with "closed".
        page.close()
        waitFor { "closed" in events.log }
        assertEquals(listOf("loaded", "shown", "impression", "reward", "closed"), events.log)
    }

    @Test
    fun activityDestructionAndNewSessionLetTheAdsGo() {
        initialize()
        val first = loadInterstitial().ad as PradoInterstitialAd
        // Destroying the activity that loaded the ad closes that ad, as isClosed shows right
        // after.
        controller.pause().stop().destroy()
        assertTrue(first.isClosed)

        // A fresh activity; activity now resolves through this new controller.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        val second = loadInterstitial().ad
        // A second initialize before the next load: the assertion expects a new ad rather than
        // second.
        initialize()
        assertNotSame(second, loadInterstitial().ad)
    }

    @Test
    fun liveFullScreenAdIsReused() {
        initialize()
        val first = loadInterstitial()
        val again = Events()
        // While the first interstitial is loaded and not destroyed, another load opens no new page
        // and makes no callback at once.
        PradoInterstitialAd.load(activity, again)
        assertNull(PageWebView.last)
        assertTrue(again.log.isEmpty())
        (first.ad as PradoInterstitialAd).destroy()
        // After destroy, a load with the same Events object gives a different ad; again.log was
        // empty until this load.
        assertNotSame(first.ad, loadInterstitial(again).ad)
    }

    @Test
    fun consentAndDeviceSignalsInTheWaterfall() {
        // Chrome/126.0.1 in this user agent is what the waterfall request reports as
        // webview_version "c_126.0.1".
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/126.0.1 Mobile Safari/537.36")
        // The default shared preferences file, named after the package; the IAB consent keys are
        // written there.
        val preferences = activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE)
        // commit, not apply, so the values are stored before the next line runs.
        preferences.edit().putString("IABTCF_TCString", "CQ-tcf").putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_VendorConsents", "1".repeat(1349) + "0").commit()
        // Set from here on, yet the first request carries no ifa; see the check below.
        AdvertisingIdClient.id = "aaid-1"
        initialize()
        loadInterstitial()
        var request = waterfallRequest()
        assertEquals("CQ-tcf", request["consent"])
        assertEquals("1", request["gdpr"])
        assertEquals("c_126.0.1", request["webview_version"])
        assertEquals("interstitial", request["ad_type"])
        assertTrue(request.keys.containsAll(listOf("resolution_width", "screen_size", "network_type", "app_version_name")))
        // Between this request and the next, only the last of the 1350 vendor-consent characters
        // changes, from 0 to 1, and ifa appears only with 1.
        assertFalse("ifa" in request)

        // Makes the last character 1 and every other character 0.
        preferences.edit().putString("IABTCF_VendorConsents", "0".repeat(1349) + "1").commit()
        PradoRewardedAd.load(activity, Events())
        // The page is only awaited, not played: by the time it loads, the waterfall request has
        // been made.
        page("rewarded")
        request = waterfallRequest()
        assertEquals("aaid", request["ifa_type"])
        assertEquals("aaid-1", request["ifa"])

        // With limited set, the id is replaced: ifa_type becomes "session", and ifa becomes a
        // 36-character value instead of "aaid-1".
        AdvertisingIdClient.limited = true
        PradoBannerView(activity).load()
        page("banner")
        request = waterfallRequest()
        assertEquals("session", request["ifa_type"])
        assertEquals(36, request["ifa"]?.length)
    }

    @Test
    fun loadFailuresCarryTheirCodes() {
        // The server rejects "wrong" as a token: the listener gets "init error", and isInitialized
        // stays false.
        assertEquals(listOf("init error"), initialize(token = "wrong").log)
        assertFalse(Prado.isInitialized)
        // A load without a successful initialize fails with code 1000 and never reaches a page,
        // hence fill = false.
        assertEquals(listOf("failed 1000"), loadInterstitial(fill = false).log)

        initialize()
        // NO_FILL answers the waterfall with no ad, so the interstitial and the banner both fail
        // with 10404.
        server.mode = PradoServer.Mode.NO_FILL
        assertEquals(listOf("failed 10404"), loadInterstitial(fill = false).log)
        val banner = Events()
        // The banner's failure goes to its own callback; there is no page to wait for.
        PradoBannerView(activity).apply { setBannerCallback(banner) }.load()
        waitFor { banner.log.isNotEmpty() }
        assertEquals(listOf("failed 10404"), banner.log)

        // ERROR mode and a closed server both give 101, so a server error and an unreachable
        // server look the same to the app.
        server.mode = PradoServer.Mode.ERROR
        assertEquals(listOf("failed 101"), loadInterstitial(fill = false).log)
        server.close()
        assertEquals(listOf("failed 101"), loadInterstitial(fill = false).log)
    }
}
