package com.velvovik.mediation.core

interface MediationScreenAdRequest : MediationAdUnitRequest {
    fun isStartVideoMuted(): Boolean
    fun onSuccess(ad: MediationScreenAd)
}
