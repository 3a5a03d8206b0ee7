/*
 * Callback run when the user earns a reward, given the rewarded ad's info.
 */
package com.velvovik.sdk.screen

import com.velvovik.sdk.AdContentInfo

fun interface OnRewardEarnedListener {
    fun onUserEarnedReward(ad: AdContentInfo)
}
