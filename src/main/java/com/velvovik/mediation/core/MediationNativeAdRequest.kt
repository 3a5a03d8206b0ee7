/*
 * Asks an adapter for a native ad: the adapter reads whether video starts muted and hands the
 * loaded content to onSuccess.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.MediationNativeAdContent

interface MediationNativeAdRequest : MediationAdUnitRequest {
    fun isStartVideoMuted(): Boolean
    fun onSuccess(ad: MediationNativeAdContent)
}
