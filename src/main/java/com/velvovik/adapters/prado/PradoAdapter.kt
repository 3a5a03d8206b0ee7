package com.velvovik.adapters.prado

import co.galvodex.ads.fullscreen.interstitial.PradoInterstitialAd
import co.galvodex.ads.fullscreen.rewarded.PradoRewardedAd
import co.galvodex.sdk.Prado
import co.galvodex.sdk.PradoInitializationListener
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.mediation.AdapterInitBuilder
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdLoaderUI
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * Prado as a mediation network (source 34). It initialises Prado with the "publisher_id" and
 * "token" of its settings, and loads interstitial, rewarded and banner ads in the last Activity.
 */
class PradoAdapter : MediationAdapterBase(AdNetwork.PRADO) {

    override fun getSDKVersion(): String = Prado.getSDKVersion()

    override fun initAdapter(init: AdapterInitBuilder) {
        if (Prado.isInitialized) {
            init.onSuccess()
            return
        }
        val publisherId = config.getStrParameter("publisher_id")
        val token = config.getStrParameter("token")
        if (publisherId == null || token == null) {
            init.onFailure(AdError(AdError.CODE_CONFIGURATION_ERROR, "Prado publisher_id and token not set"))
            return
        }
        Prado.initialize(CASServices.contextService.getApplication(), publisherId, token,
            object : PradoInitializationListener {
                override fun onInitSuccess() = init.onSuccess()

                override fun onInitError(error: String) =
                    init.onFailure(AdError(AdError.CODE_NOT_INITIALIZED, error))
            })
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader {
        val activity = request.contextService.getActivity()
        return PradoInterstitialAdapter(request, activity).also { PradoInterstitialAd.load(activity, it) }
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader {
        val activity = request.contextService.getActivity()
        return PradoRewardedAdapter(request, activity).also { PradoRewardedAd.load(activity, it) }
    }

    /** The banner view is built on the main thread, and starts its load there. */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader = object : MediationAdLoaderUI {
        override fun loadAdUI(request: MediationAdUnitRequest) {
            PradoBannerAdapter(request.forBannerAd(), request.contextService.getActivity())
        }
    }
}
