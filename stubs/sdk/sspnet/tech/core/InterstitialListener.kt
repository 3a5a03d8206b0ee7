// Stand-in for the Sspnet SDK: the listener of all interstitial placements.
package sspnet.tech.core

import sspnet.tech.unfiled.AdException

interface InterstitialListener {
    fun onInterstitialLoaded(payload: AdPayload)
    fun onInterstitialLoadFail(payload: AdPayload, e: AdException?)
    fun onInterstitialShown(payload: AdPayload)
    fun onInterstitialShowFailed(payload: AdPayload, e: AdException?)
    fun onInterstitialClosed(payload: AdPayload)
}
