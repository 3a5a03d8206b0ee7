/*
 * Wraps each public ad entry point in a loader whose callbacks turn every event into a fixed text
 * line, appended to events and echoed to logcat and stdout. The direct loads store their ad in
 * interstitial or rewarded only when onAdLoaded arrives, so callers may show it only after that
 * event. The mediation loaders assign casRewarded or appOpen at once and turn autoload off, so
 * each load happens only when asked. The texts are what the test runner waits on, so changing a
 * wording breaks the matching wait.
 */
package example

import android.app.Activity
import android.util.Log
import co.galvodex.ads.banners.PradoBannerAdCallback
import co.galvodex.ads.banners.PradoBannerView
import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAd
import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAdCallback
import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAd
import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAdCallback
import co.galvodex.sdk.Prado
import co.galvodex.sdk.PradoError
import co.galvodex.sdk.PradoInitializationListener
import com.cleversolutions.ads.AdError
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.OnAdImpressionListener
import com.velvovik.sdk.screen.CASAppOpen
import com.velvovik.sdk.screen.CASRewarded
import com.velvovik.sdk.screen.ScreenAdContentCallback

/**
 * The example app: Prado on its own (banner, interstitial, rewarded), then the mediation's rewarded
 * and app-open ads, whose settings name Prado. Every callback is logged in [events].
 */
class ExampleActivity : Activity() {
    /**
     * Written only under its own lock in log; readers must take the same lock.
     */
    val events = mutableListOf<String>()
    /**
     * Null until the load callback delivers an ad; never cleared here, so it keeps the last loaded
     * one.
     */
    var interstitial: PradoInterstitialAd? = null
    var rewarded: PradoRewardedAd? = null
    /**
     * Set by loadCASRewarded; calling showCASRewarded before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var casRewarded: CASRewarded
    lateinit var appOpen: CASAppOpen

    private fun log(event: String) {
        Log.i("Example", event)
        println(event)
        // The waiting test thread reads the list under this same lock.
        synchronized(events) { events += event }
    }

    fun initializePrado(publisherId: String, token: String) {
        Prado.initialize(this, publisherId, token, object : PradoInitializationListener {
            override fun onInitSuccess() = log("Prado initialized, SDK ${Prado.getSDKVersion()}")
            override fun onInitError(error: String) = log("Prado init error: $error")
        })
    }

    /**
     * Returned so the caller can close the view once the impression is logged.
     */
    fun loadBanner(): PradoBannerView = PradoBannerView(this).apply {
        setBannerPosition(PradoBannerView.Position.BOTTOM_CENTER)
        setBannerCallback(object : PradoBannerAdCallback {
            override fun onAdLoaded() = log("banner loaded")
            override fun onAdFailedToLoad(error: PradoError) = log("banner failed to load: ${error.code}")
            override fun onAdShown() = log("banner shown")
            override fun onAdFailedToShow(error: PradoError) = log("banner failed to show: ${error.code}")
            override fun onAdImpression() = log("banner impression")
            override fun onAdClosed() = log("banner closed")
        })
        load()
    }

    /**
     * The ad reaches the app only through onAdLoaded; the function returns whatever
     * PradoInterstitialAd.load returns.
     */
    fun loadInterstitial() = PradoInterstitialAd.load(this, object : PradoInterstitialAdCallback {
        override fun onAdLoaded(ad: PradoInterstitialAd) { interstitial = ad; log("interstitial loaded") }
        override fun onAdFailedToLoad(error: PradoError) = log("interstitial failed to load: ${error.code}")
        override fun onAdShown(ad: PradoInterstitialAd) = log("interstitial shown")
        override fun onAdFailedToShow(ad: PradoInterstitialAd, error: PradoError) = log("interstitial failed to show")
        override fun onAdImpression(ad: PradoInterstitialAd) = log("interstitial impression")
        override fun onAdClosed(ad: PradoInterstitialAd) = log("interstitial closed")
    })

    fun loadRewarded() = PradoRewardedAd.load(this, object : PradoRewardedAdCallback {
        override fun onAdLoaded(ad: PradoRewardedAd) { rewarded = ad; log("rewarded loaded") }
        override fun onAdFailedToLoad(error: PradoError) = log("rewarded failed to load: ${error.code}")
        override fun onAdShown(ad: PradoRewardedAd) = log("rewarded shown")
        override fun onAdFailedToShow(ad: PradoRewardedAd, error: PradoError) = log("rewarded failed to show")
        override fun onAdImpression(ad: PradoRewardedAd) = log("rewarded impression")
        override fun onRewardReceived(ad: PradoRewardedAd) = log("rewarded reward received")
        override fun onAdClosed(ad: PradoRewardedAd) = log("rewarded closed")
    })

    /**
     * One callback shape serves both mediation formats, with name prefixing every line, e.g. "CAS
     * rewarded loaded from Prado" when the source name is Prado.
     */
    private fun contentCallback(name: String) = object : ScreenAdContentCallback() {
        override fun onAdLoaded(ad: AdContentInfo) = log("$name loaded from ${ad.getSourceName()}")
        override fun onAdFailedToLoad(format: AdFormat, error: AdError) = log("$name failed to load: ${error.code}")
        override fun onAdShowed(ad: AdContentInfo) = log("$name shown")
        override fun onAdFailedToShow(format: AdFormat, error: AdError) = log("$name failed to show: ${error.code}")
        override fun onAdClicked(ad: AdContentInfo) = log("$name clicked")
        override fun onAdDismissed(ad: AdContentInfo) = log("$name dismissed")
    }

    /**
     * Revenue is printed as given and labelled USD.
     */
    private fun impressions(name: String) = OnAdImpressionListener {
        log("$name impression: ${it.getSourceName()} ${it.revenue} USD")
    }

    fun loadCASRewarded(casId: String) {
        casRewarded = CASRewarded(this, casId).apply {
            contentCallback = contentCallback("CAS rewarded")
            onImpressionListener = impressions("CAS rewarded")
            // With autoload off, the only load is the explicit call below, so the test decides
            // when a page appears.
            isAutoloadEnabled = false
            load(this@ExampleActivity)
        }
    }

    /**
     * The lambda runs on reward. Its text differs from the direct rewarded path's "reward
     * received" line.
     */
    fun showCASRewarded() = casRewarded.show(this) { log("CAS rewarded earned reward") }

    fun loadAppOpen(casId: String) {
        appOpen = CASAppOpen(this, casId).apply {
            contentCallback = contentCallback("CAS app open")
            onImpressionListener = impressions("CAS app open")
            isAutoloadEnabled = false
            load(this@ExampleActivity)
        }
    }
}
