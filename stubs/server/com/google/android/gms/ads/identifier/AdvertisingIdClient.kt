// Stand-in for the Play services advertising id client, which AdvertiserIdData finds by reflection.
package com.google.android.gms.ads.identifier

import android.content.Context

class AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        /** What the next lookups answer; a null id stands for a device without one. */
        var id: String? = null
        var limited = false

        /**
         * Never throws, unlike Play services, which throws IllegalStateException when called on
         * the main thread.
         */
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context) = Info(id, limited)
    }
}
