// Stand-in for the Mintegral SDK: the native handler of a won bid.
package com.mbridge.msdk.out

class MBBidNativeHandler(placementId: String?, unitId: String) : MBNativeHandler(placementId, unitId) {
    /** The stand-in's campaign comes from the unit, so the bid token only starts the load. */
    fun bidLoad(token: String) = load()

    fun bidRelease() = release()
}
