/*
 * Wraps one OpenRTB bid object. parse digs it out of a response body, and the getters read its
 * fields on each access, so a missing field reads as a 0.0 price or as null text.
 */
package com.velvovik.internal.bidding

import com.velvovik.internal.services.CASServices
import org.json.JSONObject

/**
 * The bid of an OpenRTB bid response (the first bid of its first seat).
 */
internal class BidResponse(@JvmField val obj: JSONObject) {
    val price: Double
        get() = obj.optDouble("price", 0.0)

    /** The markup, for the adapter that renders it. */
    val adm: String?
        get() = obj.optString("adm").ifEmpty { null }

    val crid: String?
        get() = obj.optString("crid").ifEmpty { null }

    /**
     * The notice URL under [key] ("nurl", "burl", "lurl") with ${AUCTION_PRICE},
     * ${AUCTION_MIN_TO_WIN} and ${AUCTION_LOSS} filled; null when the bid has none.
     */
    fun getNoticeUrl(key: String, price: Double, secondPrice: Double, lossMacro: String): String? {
        // ifEmpty returns null from getNoticeUrl when the key is missing or empty; otherwise every
        // occurrence of each macro is replaced.
        val url = obj.optString(key).ifEmpty { return null }
        return url.replace("\${AUCTION_PRICE}", CASServices.formatForPrice.format(price))
            .replace("\${AUCTION_MIN_TO_WIN}", CASServices.formatForPrice.format(secondPrice))
            .replace("\${AUCTION_LOSS}", lossMacro)
    }

    companion object {
        /** The bid of a response body; null when it holds none. */
        fun parse(body: String?): BidResponse? {
            if (body.isNullOrEmpty()) return null
            // An empty seatbid or bid array yields null, and a body that is not a JSON object
            // makes the JSONObject constructor throw.
            val bid = JSONObject(body).optJSONArray("seatbid")?.optJSONObject(0)
                ?.optJSONArray("bid")?.optJSONObject(0)
            return bid?.let { BidResponse(it) }
        }
    }
}
