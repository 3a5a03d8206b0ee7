// Stand-in for the Mintegral SDK: bid parameters of a banner unit.
package com.mbridge.msdk.mbbid.out

class BannerBidRequestParams(
    val placementId: String?, val unitId: String, val floor: String, width: Int, height: Int
)
