package com.velvovik.mediation.core

interface MediationNativeAdRequest : MediationAdUnitRequest {
    fun isStartVideoMuted(): Boolean
}
