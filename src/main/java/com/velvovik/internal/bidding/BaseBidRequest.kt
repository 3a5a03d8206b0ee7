/*
 * Runs one server-side bid. loadAd sends the OpenRTB request; on a parsed bid, it stores the bid
 * and reports it through the sub-request's onSuccess. The Auction later calls either loadAdContent
 * for a won bid or noticeLoss. bidResponse links these steps: noticeLoss clears it, and after that
 * the markup and any content load are gone. Subclasses fill the network-specific parts of the JSON
 * body through the abstract put methods.
 */
package com.velvovik.internal.bidding

import android.content.res.Resources
import android.os.Build
import com.cleversolutions.ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationAdData
import com.velvovik.internal.services.CASServices
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.mediation.core.MediationAdBase
import com.velvovik.mediation.core.MediationAdBid
import com.velvovik.mediation.core.MediationAdBidRequest
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationMutableAdUnitRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONStringer
import java.util.UUID

/**
 * A bid of a server bidder: [loadAd] POSTs the OpenRTB request of [request] to the endpoint and
 * answers the request with this bid. A won bid's markup loads through the adapter of the source
 * that the content request names.
 */
internal abstract class BaseBidRequest(
    data: MediationAdData,
    @JvmField protected val request: AdRequest,
    private val endpoint: String
) : MediationAdBase(data.sourceId), MediationAdBid, MediationAdLoaderWork {

    @JvmField
    protected var bidResponse: BidResponse? = null

    /**
     * Null before a bid, after noticeLoss, or when the bid carried no markup.
     */
    override fun getBidResponse(): String? = bidResponse?.adm

    override fun loadAd(request: MediationAdUnitRequest) {
        // Here the request parameter is the sub-request to answer, while the field this.request is
        // the AdRequest the HTTP task is tied to. A non-200 status or a body without a bid fails
        // the sub-request: code -1 becomes no connection, and anything else becomes no fill.
        val body = createBody().toRequestBody("application/json".toMediaType())
        val http = Request.Builder().url(endpoint).post(body)
        CASHandler.postIO(HttpRequestTask(http, this.request) { code, text ->
            val response = if (code == 200) BidResponse.parse(text) else null
            if (response == null) {
                request.onFailure(if (code == -1) AdError.NO_CONNECTION else AdError.NO_FILL)
                return@HttpRequestTask
            }
            bidResponse = response
            // The bid's price becomes this ad's CPM, which the Auction compares with floors and
            // sorts on.
            costPerMille = response.price
            revenuePrecision = 1
            creativeId = response.crid
            (request as MediationAdBidRequest).onSuccess(this)
        })
    }

    /** Sends the win notice, puts the markup and the billing notice on [request], then loads it. */
    override fun loadAdContent(request: MediationMutableAdUnitRequest, price: Double, index: Int) {
        // Without a stored bid, for example after noticeLoss cleared it, the content load fails as
        // no fill.
        val response = bidResponse
        if (response == null) {
            request.onFailure(AdError.NO_FILL)
            return
        }
        // The win notice goes out at once, with the given price as both the auction price and the
        // minimum to win, and "0" as the loss macro.
        response.getNoticeUrl("nurl", price, price, "0")?.let { notice(it) }
        request.setBidResponse(response.adm)
        request.setParameter("cas_bid_crid", response.crid)
        // The billing notice is not sent here. It is stored as a Runnable under cas_bid_bill, so
        // it fires only when something holding that parameter runs it.
        response.getNoticeUrl("burl", price, price, "0")?.let { request.setParameter("cas_bid_bill", Runnable { notice(it) }) }
        // The source's adapter may not have been initialised by the bid.
        (request as AdRequest)._initAdapter()
    }

    override fun noticeLoss(cause: Int, bidPrice: Double, winnerNetworkId: Int) {
        // Example: a loss with cause 102 to a 1.50 winner fills the loss URL's price macros from
        // 1.50 and its loss macro with "102". Clearing the response afterwards makes a second
        // noticeLoss send nothing.
        bidResponse?.getNoticeUrl("lurl", bidPrice, bidPrice, cause.toString())?.let { notice(it) }
        bidResponse = null
    }

    private fun notice(url: String) {
        // Notices have no result callback, so their outcome is not reported back.
        CASHandler.postIO(HttpRequestTask(Request.Builder().url(url), request, null))
    }

    /** The OpenRTB bid request: one impression, the app, the device and the user. */
    internal fun createBody(): String {
        // JSONStringer needs keys inside open objects, so each put method writes only into the
        // object opened just before it and must leave that object open.
        val json = JSONStringer().`object`()
        json.key("id").value(UUID.randomUUID().toString())
        json.key("imp").array().`object`()
        putImpFields(json)
        json.endObject().endArray()
        json.key("app").`object`()
        putAppFields(json)
        json.endObject()
        json.key("device").`object`()
            .key("os").value("android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("lmt").value(if (isConsentRequired()) 0L else 1L)
        // putSizeFields writes w and h into the device object, which is still open here.
        putSizeFields(json)
        json.endObject()
        json.key("user").`object`()
        putUserFields(json)
        json.endObject()
        // at 1 asks for a first-price auction, and prices are in US dollars.
        json.key("at").value(1L)
        json.key("cur").array().value("USD").endArray()
        return json.endObject().toString()
    }

    /** The impression's floor and media: a banner for ad views, native, or [putImpMedia]. */
    open fun putImpFields(imp: JSONStringer) {
        val format = request.format
        imp.key("id").value("1")
        imp.key("bidfloor").value(request.floor)
        imp.key("bidfloorcur").value("USD")
        // Ad views and native are not interstitial (instl 0); every other format is (instl 1).
        imp.key("instl").value(if (format.isAdView || format == AdFormat.NATIVE) 0L else 1L)
        when {
            format.isAdView -> {
                imp.key("banner").`object`()
                // The casts rely on the request of an ad view format being a
                // MediationBannerAdRequest, and that of native a MediationNativeAdRequest;
                // otherwise the cast throws.
                putBannerFields(request as MediationBannerAdRequest, imp)
                imp.endObject()
            }
            format == AdFormat.NATIVE -> putNativeFields(request as MediationNativeAdRequest, imp)
            else -> putImpMedia(imp)
        }
    }

    open fun putAppFields(app: JSONStringer) {
        app.key("bundle").value(CASServices.contextService.application.packageName)
    }

    /**
     * Leaves the user object empty unless a subclass overrides this method.
     */
    open fun putUserFields(user: JSONStringer) {
    }

    /** The media object of a screen format's impression. */
    abstract fun putImpMedia(imp: JSONStringer)

    /** False when the user refused consent: the device then asks to limit tracking. */
    abstract fun isConsentRequired(): Boolean

    /** The fields of the open banner object of an ad view impression. */
    abstract fun putBannerFields(request: MediationBannerAdRequest, banner: JSONStringer)

    /** The native object of a native impression. */
    abstract fun putNativeFields(request: MediationNativeAdRequest, imp: JSONStringer)

    companion object {
        /** The screen size in dp as "w" and "h" of the open object. */
        @JvmStatic
        fun putSizeFields(obj: JSONStringer) {
            // Example: 1080 by 2340 pixels at density 2.75 gives w 392 and h 850, since toLong
            // drops the fraction.
            val metrics = Resources.getSystem().displayMetrics
            obj.key("w").value((metrics.widthPixels / metrics.density).toLong())
            obj.key("h").value((metrics.heightPixels / metrics.density).toLong())
        }
    }
}
