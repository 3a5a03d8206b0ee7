// Stand-in for the Mintegral SDK: bid parameters of a splash (app open) unit.
package com.mbridge.msdk.mbbid.out

class SplashBidRequestParams(val placementId: String?, val unitId: String, val floor: String)
