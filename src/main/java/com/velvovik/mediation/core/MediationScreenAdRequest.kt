/*
 * Request an adapter gets for a full-screen ad: it reads the mute flag and returns the loaded ad
 * through onSuccess.
 */
package com.velvovik.mediation.core

interface MediationScreenAdRequest : MediationAdUnitRequest {
    val isStartVideoMuted: Boolean
    fun onSuccess(ad: MediationScreenAd)
}
