/*
 * Runs on whatever thread executes it. It moves the slot's cached ad into the screen with a fresh
 * impression, then posts presentAd to the main thread.
 */
package com.velvovik.internal.content.screen

import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.mediation.MediationSlot
import com.velvovik.sdk.base.CASHandler

/**
 * Show of a screen ad with nothing loaded: takes the ad that the format's slot cached, then shows.
 */
internal class MainCacheShowTask(
    private val slot: MediationSlot,
    private val screen: ScreenAdBase
) : Runnable {
    override fun run() {
        val ad = slot.takeCachedAd()
        if (ad != null) {
            // A running load would replace and destroy the ad on screen; its ad goes to the cache.
            screen.stopLoading(true)
            val request = screen.request
            screen.loadedAd = ad
            screen.currentImpression = AdImpression(ad, request.format, request.casId)
        }
        // Posted even when the cache was empty, so presentAd then runs with whatever the screen
        // already held.
        CASHandler.main { screen.presentAd() }
    }
}
