/*
 * Fills in the OpenRTB-style bid request JSON for one exchange bidder by overriding hooks of
 * BaseBidRequest, each writing keys into a JSONStringer it is handed. Rewarded requests get a
 * video impression and a rewarded-inventory flag; other formats get banner entries, and native
 * requests embed a fixed native request string. isConsentRequired reads the shared-preferences TCF
 * purpose string, caching the preferences weakly. When content is loaded, fields from the stored
 * bid response are copied onto the ad unit request before the base load runs.
 */
package com.velvovik.internal.bidding.source

import android.preference.PreferenceManager
import com.velvovik.internal.bidding.BaseBidRequest
import com.velvovik.internal.consent.PreferencesCache
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationAdData
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import org.json.JSONStringer

internal class CasExchangeBidRequest(
    data: MediationAdData,
    request: AdRequest,
    endpoint: String
) : BaseBidRequest(data, request, endpoint) {

    /**
     * Copies the winning bid's "w" and "h" and a loss notice URL onto the request as parameters,
     * then always delegates to the base load, even with no bid response.
     */
    override fun loadAdContent(request: MediationMutableAdUnitRequest, price: Double, index: Int) {
        bidResponse?.let { response ->
            response.obj.let { obj ->
                request.setParameter("cas_exchange_w", obj.opt("w"))
                request.setParameter("cas_exchange_h", obj.opt("h"))
            }
            // The escaped dollar keeps "${AUCTION_LOSS}" as literal text rather than a Kotlin
            // template; the same price is passed for both price arguments, and the parameter is
            // set only if a URL is returned.
            response.getNoticeUrl(
                "lurl", price, price,
                "\${AUCTION_LOSS}"
            )?.let {
                request.setParameter("cas_loss_url", it)
            }
        }
        super.loadAdContent(request, price, index)
    }

    override fun putImpFields(imp: JSONStringer) {
        // Base fields are written first, so the keys below are appended after them within the same
        // imp object.
        super.putImpFields(imp)
        imp.key("displaymanager").value("cas")
        imp.key("displaymanagerver").value(CAS.getSDKVersion())
        imp.key("clickBrowser").value(0L)
        // The ext.prebid.is_rewarded_inventory flag is added only for the rewarded format.
        if (request.format === AdFormat.REWARDED) {
            imp.key("ext").`object`()
                .key("prebid").`object`()
                .key("is_rewarded_inventory").value(1L)
                .endObject()
                .endObject()
        }
    }

    override fun putImpMedia(imp: JSONStringer) {
        // Rewarded requests describe a video impression; every other format falls to the banner
        // branch.
        if (request.format === AdFormat.REWARDED) {
            val video = imp.key("video").`object`()
            video.key("mimes").array()
                .value("video/mp4")
                .value("video/3gpp")
                .value("video/webm")
                .value("video/mkv")
                .endArray()
            video.key("protocols").array()
                .value(2) // VAST 2.0
                .value(5) // VAST 2.0 Wrapper
                .endArray()

            video.key("minduration").value(0L)
            // Duration range is 0 to 60 inclusive, in the units the bidder reads these OpenRTB
            // fields in.
            video.key("maxduration").value(60L)
            video.key("playbackend").value(2L)
            video.key("linearity").value(1L)
            video.key("placement").value(5)
            video.key("delivery").array()
                .value(3L)
                .endArray()

            video.key("pos").value(7L)
            BaseBidRequest.putSizeFields(video)

            video.endObject()
        } else {
            val banner = imp.key("banner").`object`()

            banner.key("pos").value(7L)
            banner.key("format").`object`()
            BaseBidRequest.putSizeFields(banner)
            banner.endObject()

            BaseBidRequest.putSizeFields(banner)
            banner.key("api").array()
                .value(3)
                .value(5)
                .value(6)
                .value(7)
                .endArray()

            banner.endObject()
        }
    }

    override fun putUserFields(user: JSONStringer) {
        super.putUserFields(user)

        // The ext object is written only when the consent service returns a non-null string for
        // this key; otherwise user carries only base fields.
        CASServices.consentService.getConsentString("CASExchange")?.let {
            user.key("ext").`object`().key("consent").value(it).endObject()
        }
    }

    override fun putAppFields(app: JSONStringer) {
        super.putAppFields(app)
        app.key("ext").`object`().key("cas").`object`()
            .key("ver").value(CAS.getSDKVersion())
            .endObject().endObject()
    }

    /**
     * Only a purpose string whose first character is '0' makes this false; for example "1010"
     * gives true, while null, "" or "x1" leave consent null and also give true.
     */
    override fun isConsentRequired(): Boolean {
        // Reuses the weakly cached preferences when still reachable, otherwise loads the defaults
        // from the application context and caches them.
        val preferences = PreferencesCache.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(
                CASServices.contextService.application.applicationContext
            ).also {
                PreferencesCache.preferencesRef = WeakReference(it)
            }

        // First character of the IAB TCF purpose consents string: '1' granted, '0' denied
        val purposeConsents = preferences.getString("IABTCF_PurposeConsents", null)
        var consent: Boolean? = null
        if (!purposeConsents.isNullOrEmpty()) {
            when (purposeConsents[0]) {
                '1' -> consent = true
                '0' -> consent = false
            }
        }
        if (consent == false) return false
        if (consent == false && CASServices.consentService.isAppliesGDPR) return false
        return true
    }

    override fun putBannerFields(request: MediationBannerAdRequest, banner: JSONStringer) {
        val adSize = request.adSize
        banner.key("api").array()
            .value(3)
            .value(5)
            .value(6)
            .value(7)
            .endArray()

        // For adaptive or inline sizes the closest standard size leads: with a closest 320x50 and
        // a requested 360x57, w/h become 320x50 and format lists 320x50 then 360x57.
        if (adSize.isAdaptive || adSize.isInline) {
            val real = adSize.findClosestSize()
            if (real != null) {
                banner.key("w").value(real.width.toLong())
                banner.key("h").value(real.height.toLong())

                banner.key("format").array()
                    .`object`()
                    .key("w").value(real.width.toLong())
                    .key("h").value(real.height.toLong())
                    .endObject()
                    .`object`()
                    .key("w").value(adSize.width.toLong())
                    .key("h").value(adSize.height.toLong())
                    .endObject()
                    .endArray()
                // Returning here skips the fallback below, so w, h and format are written only
                // once.
                return
            }
        }

        // Fallback when the size is neither adaptive nor inline, or no closest size is found: the
        // requested size is used for w/h and as the single format entry.
        banner.key("w").value(adSize.width.toLong())
        banner.key("h").value(adSize.height.toLong())
        banner.key("format").array().`object`()
            .key("w").value(adSize.width.toLong())
            .key("h").value(adSize.height.toLong())
            .endObject()
            .endArray()
    }

    override fun putNativeFields(request: MediationNativeAdRequest, imp: JSONStringer) {
        val native = imp.key("native").`object`()

        // The native request is sent as one string value, not a nested object, so its JSON is
        // carried escaped inside the field.
        native.key("request").value(NATIVE_REQUEST)

        native.key("ver").value("1.2")

        native.endObject()
    }

    companion object {
        /**
         * Fixed native request listing ten assets with ids 1 to 10, sent unchanged for every
         * native request.
         */
        private const val NATIVE_REQUEST = "{\"native\":{" +
                "\"ver\":\"1.2\"," +
                "\"context\":1," +
                "\"privacy\":1," +
                "\"eventtrackers\":[{" +
                "\"event\":1," +
                "\"methods\":[1,2]" +
                "}]," +
                "\"assets\":[" +
                "{\"id\":1,\"title\":{\"len\":140}}," +
                "{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}}," +
                "{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}}," +
                "{\"id\":4,\"data\":{\"type\":1,\"len\":25}}," +
                "{\"id\":5,\"data\":{\"type\":2,\"len\":140}}," +
                "{\"id\":6,\"data\":{\"type\":3}}," +
                "{\"id\":7,\"data\":{\"type\":4}}," +
                "{\"id\":8,\"data\":{\"type\":6}}," +
                "{\"id\":9,\"data\":{\"type\":11,\"len\":25}}," +
                "{\"id\":10,\"data\":{\"type\":12,\"len\":25}}" +
                "]}}"
    }
}
