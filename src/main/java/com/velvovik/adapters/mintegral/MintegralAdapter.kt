package com.velvovik.adapters.mintegral

import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationNativeAdRequest

/**
 * The Mintegral network (source 23).
 */
internal class MintegralAdapter : MediationAdapterBase(23) {
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = MintegralNativeLoader()
}
