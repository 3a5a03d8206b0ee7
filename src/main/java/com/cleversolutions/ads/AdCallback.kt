/*
 * Every method has an empty default body, so implementers override only the events they need.
 */
package com.cleversolutions.ads

/**
 * Show-stage events of a full-screen ad.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onClosed() {}
}
