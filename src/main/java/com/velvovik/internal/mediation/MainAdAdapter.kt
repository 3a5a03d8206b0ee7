/*
 * Acts as the adapter of the mediation itself. Its init downloads the casId's settings over HTTP
 * and applies them to its MediationConfig. Each loadAd, for any format, returns the slot those
 * settings built for that format. Any failure before the settings are applied ends the init with a
 * not-initialized error: an unset URL, a non-2xx status, a missing body or bad JSON.
 * AdSourceConfig turns that error into a new init on the next request.
 */
package com.velvovik.internal.mediation

import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.velvovik.internal.content.LoadFailureTracker
import com.velvovik.internal.services.CASServices
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.base.CASHandler
import okhttp3.Request
import org.json.JSONObject

/**
 * The mediation of one casId (source 33): its init fetches the settings from the settings server,
 * and its loader of a format is that format's [MediationSlot].
 */
internal class MainAdAdapter(@JvmField val casId: String) : MediationAdapterBase(AdNetwork.MAIN) {

    override val config = MediationConfig(this)

    val slots: Array<MediationSlot?>
        get() = config.slots

    /** Load failures by format (ad views share index 0). */
    @JvmField
    val failureTrackers = arrayOfNulls<LoadFailureTracker>(5)

    @JvmField
    val listener = AdEventHandler()

    @JvmField
    val revenueSettings = RevenueSettings()

    override val logTag: String
        get() = "Mediation"

    override fun initAdapter(init: AdapterInitBuilder) {
        val baseUrl = CASServices.settingsUrl
        if (baseUrl == null) {
            init.onFailure(AdError(AdError.CODE_NOT_INITIALIZED, "Settings server not set"))
            return
        }
        val request = Request.Builder().url("$baseUrl/settings/$casId")
        // The callback answers the builder, so the init stays running until the HTTP task calls
        // back.
        CASHandler.postIO(HttpRequestTask(request, this) { code, body ->
            if (code !in 200..299 || body == null) {
                init.onFailure(AdError(AdError.CODE_NOT_INITIALIZED, "Settings not loaded: $code"))
                return@HttpRequestTask
            }
            try {
                // Slots and values are replaced before onSuccess, so a request woken by the
                // success already finds its slot.
                config.apply(JSONObject(body))
            } catch (e: Exception) {
                init.onFailure(AdError(AdError.CODE_NOT_INITIALIZED, "Settings not valid: $e"))
                return@HttpRequestTask
            }
            init.onSuccess()
        })
    }

    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = slotOf(request)

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = slotOf(request)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = slotOf(request)

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = slotOf(request)

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = slotOf(request)

    private fun slotOf(request: MediationAdUnitRequest): MediationAdLoader? {
        // The format's value indexes the seven-entry slots array of the config.
        val slot = slots[request.format.value]
        if (slot == null) {
            // A missing slot fails the request here, and the null return tells the caller there is
            // no loader.
            request.onFailure(
                AdError(AdError.CODE_CONFIGURATION_ERROR, "No ${request.format.label} sources in the settings")
            )
        }
        return slot
    }
}
