/*
 * Keeps one full-screen ad per instance id, held through weak references so the map never keeps an
 * ad alive. A load call reuses a live, unclosed ad; otherwise it destroys the old entry, asks the
 * subclass for a new ad, routes that ad's events to the caller's callback, stores it and starts
 * its load. resetSession drops every entry without destroying anything, while clearActivitySession
 * destroys only the ads whose contextId matches.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.KPAdCallback
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

abstract class KPFullScreenAdLoader {
    private var adInstances = ConcurrentHashMap<String, WeakReference<KPFullScreenAd>>()
    protected var TAG: String = this::class.java.simpleName

    protected fun loadFullScreenAd(
        activity: Activity,
        instanceId: String,
        callback: KPAdCallback<KPFullScreenAd>
    ) {
        // get() yields null once the ad has been garbage-collected, which then counts as missing.
        var adInstance = adInstances[instanceId]?.get()

        // If the stored ad is still live and not closed, the call does nothing: no new load starts
        // and the new callback is never attached, so the caller hears nothing from this call.
        if (adInstance == null || adInstance.isClosed) {
            // Destroy the old instance
            removeAdInstance(instanceId)
            // Create a new instance
            adInstance = getNewAdInstance(activity, instanceId)

            // Every ad event goes to the KPAdCallback passed to this particular load call.
            adInstance.internalFullScreenEventListener = object: FullScreenAdManager.IOnInterstitialEventListener {
                override fun onAdLoaded() {
                    callback.onAdLoaded(adInstance)
                }

                override fun onFailedToLoad(error: KPError) {
                    callback.onAdFailedToLoad(error)
                }

                override fun onAdShown() {
                    callback.onAdShown(adInstance)
                }

                override fun onAdFailedToShow(error: KPError) {
                    callback.onAdFailedToShow(adInstance, error)
                }

                override fun onErrorReceived(error: KPError) {
                    TODO("KP Not yet implemented")
                }

                override fun onAdImpression() {
                    callback.onAdImpression(adInstance)
                }

                override fun onClosed() {
                    callback.onAdClosed(adInstance)
                }
            }

            // For rewarded ads the callback must be a KPRewardedAdCallback, because the cast on
            // reward would throw ClassCastException otherwise.
            if (adInstance.isRewarded) {
                adInstance.rewardedEventListener = object :
                    FullScreenAdManager.IOnInterstitialRewardedEventListener {
                    override fun onRewardReceived() {
                        (callback as KPRewardedAdCallback<KPFullScreenAd>)
                            .onRewardReceived(adInstance)
                    }
                }
            }
            // Only a weak reference is stored, so the caller must hold the ad itself or the entry
            // can vanish before it loads.
            adInstances[instanceId] = WeakReference(adInstance)
            adInstance.load()
        }
    }

    private fun removeAdInstance(instanceId: String) {
        // The entry is removed first and then destroyed, but only if the ad is still reachable.
        adInstances.remove(instanceId)?.also { adInstanceReference ->
            adInstanceReference.get()?.let { adInstance ->
                adInstance.destroy()
            }
        }
    }

    /** When new session start, clear running instances */
    fun resetSession() {
        // The old map is just replaced, so its ads are not destroyed here.
        adInstances = ConcurrentHashMap()
    }

    /** Clears the ad instances that belong to the given context id */
    fun clearActivitySession(contextId: Int) {
        // The keys view of ConcurrentHashMap is weakly consistent, so removing entries during this
        // loop does not throw ConcurrentModificationException.
        val keys = adInstances.keys
        keys.forEach { instanceId ->
            adInstances[instanceId]?.get()?.let { adInstance ->
                if (contextId == adInstance.contextId) {
                    removeAdInstance(adInstance.instanceId)
                }
            }
        }
    }

    /**
     * Must return a fresh ad for the id, since the loader attaches its own listeners to it.
     */
    protected abstract fun getNewAdInstance(activity: Activity, instanceId: String): KPFullScreenAd
}
