/*
 * Runs a chain of native loads for the app. load starts a load only while adsToLoad is positive.
 * Each success hands the ad, with its own impression, to the callback, counts down and starts the
 * next load. The first failure zeroes the count and ends the chain. Show events reach each ad's
 * impression through NativeAdEvents, so the loader's own screen-ad hooks stay empty. isRequesting
 * is true from a load's start until its success or failure.
 */
package com.velvovik.internal.content.nativead

import android.content.Context
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdController
import com.velvovik.internal.content.AdImpression
import com.velvovik.mediation.MediationNativeAdContent
import com.velvovik.mediation.api.MediationAdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.nativead.NativeAdContentCallback

/**
 * Loads native ads one after another through the native slot of the mediation settings until
 * [adsToLoad] ads reached the callback or a load failed. Each ad keeps its own impression.
 */
internal class NativeAdContentLoader(
    context: Context,
    casId: String,
    private val callback: NativeAdContentCallback
) : AdController(context, NativeAdRequest(casId)) {

    val settings: NativeAdContentSettings
        get() = (request as NativeAdRequest).settings

    /** Ads still to load for the app. */
    @Volatile
    var adsToLoad = 0

    @Volatile
    var isRequesting = false
        private set

    override fun load(context: Context?) {
        // With nothing left to load, no request goes out and isRequesting keeps its value.
        if (adsToLoad <= 0) return
        isRequesting = true
        super.load(context)
    }

    override fun notifyLoaded(ad: MediationAd) {
        // The ad belongs to the app from now on: the next load must not destroy it.
        loadedAd = null
        // Without a current impression the ad is not delivered and the chain stops here, with
        // isRequesting and adsToLoad unchanged.
        val impression = currentImpression ?: return
        ad.setListener(NativeAdEvents(impression))
        isRequesting = false
        adsToLoad--
        callback.onNativeAdLoaded(ad as MediationNativeAdContent, impression)
        // Example: with adsToLoad 3, three successes deliver three ads, and the call after the
        // third returns at once because the count is 0.
        load(null)
    }

    override fun notifyLoadFailed(error: AdError) {
        isRequesting = false
        // Zeroing the count blocks any further load until the app sets it again.
        adsToLoad = 0
        callback.onNativeAdFailedToLoad(error)
    }

    override fun notifyClicked(ad: MediationAd) {
    }

    override fun notifyImpression(impression: AdImpression) {
        impressionListener?.onAdImpression(impression)
    }

    override fun onShowFailed(ad: MediationAd, error: AdError) {
    }

    override fun onAdShowed(ad: MediationAd) {
    }

    override fun onAdDismissed(ad: MediationAd) {
    }

    /** Show events of one loaded ad, tracked on that ad's impression. */
    private inner class NativeAdEvents(private val impression: AdImpression) :
        MediationAdListener by this@NativeAdContentLoader {

        override fun onAdShowed(ad: MediationAd) {
            impression.trackShown(ad)
        }

        override fun onAdClicked(ad: MediationAd) {
            impression.trackClick(ad)
        }

        override fun onAdImpression(ad: MediationAd) {
            if (impression.trackBilling(ad)) CASHandler.main { notifyImpression(impression) }
        }
    }
}
