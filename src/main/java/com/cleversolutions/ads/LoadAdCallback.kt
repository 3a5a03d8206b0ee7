/*
 * Load outcome of a single ad object, so it needs no AdType and reports failure as a full AdError.
 */
package com.cleversolutions.ads

interface LoadAdCallback {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdError)
}
