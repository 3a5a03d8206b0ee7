/*
 * Marks a loader whose load must be started on the main thread.
 */
package com.velvovik.mediation.core

/**
 * Loader run on the main thread.
 */
interface MediationAdLoaderUI : MediationAdLoader {
    fun loadAdUI(request: MediationAdUnitRequest)
}
