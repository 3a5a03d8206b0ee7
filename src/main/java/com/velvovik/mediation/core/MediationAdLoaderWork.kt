/*
 * Marks a loader whose load the mediation starts through loadAd.
 */
package com.velvovik.mediation.core

/**
 * Loader run on the request's load thread.
 */
interface MediationAdLoaderWork : MediationAdLoader {
    fun loadAd(request: MediationAdUnitRequest)
}
