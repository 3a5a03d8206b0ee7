// Stand-in for the Sspnet SDK: the listener of all rewarded placements.
package sspnet.tech.core

import sspnet.tech.unfiled.AdException

interface RewardedListener {
    fun onRewardedLoaded(payload: AdPayload)
    fun onRewardedLoadFail(payload: AdPayload, e: AdException?)
    fun onRewardedShown(payload: AdPayload)
    fun onRewardedShowFailed(payload: AdPayload, e: AdException?)
    fun onUserRewarded(payload: AdPayload)
    fun onRewardedClosed(payload: AdPayload)
    fun onRewardedVideoStarted(payload: AdPayload)
    fun onRewardedVideoCompleted(payload: AdPayload)
}
