/*
 * Reads the consent values that a TCF consent tool stores in the app's default shared preferences,
 * and decides whether a vendor may be used. hasConsent first checks whether GDPR applies, and only
 * then reads the vendor's position in the vendor consents string.
 */
package com.cymevia.sdk.consent

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads the IAB TCF v2 values that a consent tool stores in the app's default preferences.
 */
object ConsentUtil {
    private const val TC_STRING = "IABTCF_TCString"
    private const val GDPR_APPLIES = "IABTCF_gdprApplies"
    private const val VENDOR_CONSENTS = "IABTCF_VendorConsents"

    /**
     * The package name plus "_preferences" is the file that the default SharedPreferences uses.
     */
    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    fun getIABConsentString(context: Context): String? = preferences(context).getString(TC_STRING, null)

    /** 1 when GDPR applies, 0 when it doesn't or is unknown. */
    fun getIABGdprForServerRequest(context: Context): Int = preferences(context).getInt(GDPR_APPLIES, 0)

    /**
     * Consent is needed only where GDPR applies; then the vendor's bit (position vendorId, from 1)
     * of the vendor consents must be "1".
     */
    fun hasConsent(context: Context, vendorId: Int): Boolean {
        if (getIABGdprForServerRequest(context) != 1) {
            return true
        }
        // When GDPR applies but no vendor consents are stored, consent is denied.
        val vendorConsents = preferences(context).getString(VENDOR_CONSENTS, null) ?: return false
        // For example, vendorId 3 with "1101" reads index 2, which is '0', so the result is false.
        // An id past the end of the string gives null, which is also false.
        return vendorConsents.getOrNull(vendorId - 1) == '1'
    }
}
