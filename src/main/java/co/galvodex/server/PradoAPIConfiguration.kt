/*
 * Supplies the server endpoints and request parameters for the SDK's API calls by overriding hooks
 * of APIConfiguration. The URL methods use test or multi-environment endpoints when TestUtils
 * reports such a build, and otherwise use the fixed URLs of the SDK type. getBasicParameters
 * collects publisher credentials and app, device, screen, WebView and network details into a
 * ContentValues map. getWaterfallParameters starts from that map and adds consent, GDPR and
 * advertising identifier entries. Each call builds a fresh map, so requests share nothing except
 * what the static helpers read.
 */
package co.galvodex.server

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.text.TextUtils
import co.galvodex.sdk.Prado
import co.galvodex.sdk.PradoConstantDef
import co.galvodex.utils.AdvertiserIdData
import co.galvodex.utils.Logger
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.ScreenUtils
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.SDKContext
import com.cymevia.sdk.consent.ConsentUtil
import com.cymevia.sdk.server.APIConfiguration
import com.cymevia.sdk.utils.TestUtils
import java.util.Locale
import java.util.UUID

class PradoAPIConfiguration : APIConfiguration() {
    companion object {
        /**
         * Vendor id passed to ConsentUtil.hasConsent; consent for it decides whether any
         * identifier is sent with waterfall requests.
         */
        private const val PRADO_IAB_VENDOR_ID = 1350;

        private const val TAG = "PradoAPIConfiguration";
    }

    override fun getInitSDKUrl(context: Context): String {
        // In a multi-environment build the production base URL is passed to TestUtils.getEnvApiUrl
        // as its second argument, and the same "/api/initSDK" path is appended to whatever base it
        // returns.
        return if (TestUtils.isMultiEnv()) {
            (TestUtils.getEnvApiUrl(
                context,
                SDKContext.SDKType.prado.envUrl
            )
                    + "/api/initSDK");
        } else {
            SDKContext.SDKType.prado.envUrl + "/api/initSDK";
        }
    }

    override fun getWaterfallUrl(context: Context): String {
        // For test apps a non-empty override URL wins; otherwise TestUtils.getWaterfallUrl is
        // asked with an empty default, and the non-null assertion throws if it returns null.
        if (TestUtils.isTestApp()) {
            val overrideWaterfallUrl = TestUtils.getOverrideWaterfallUrl(
                context,
                null
            )
            if (!TextUtils.isEmpty(overrideWaterfallUrl)) {
                return overrideWaterfallUrl!!;
            }

            return TestUtils.getWaterfallUrl(
                context,
                ""
            )!!;
        }

        return SDKContext.SDKType.prado.waterfallUrl;
    }

    /**
     * Every value is read fresh on each call, so a change of locale, screen or network shows up in
     * the next request.
     */
    override fun getBasicParameters(context: Context): ContentValues {
        val parameters = ContentValues();
        parameters.put(
            "publisher_id",
            Prado.publisherId
        );
        parameters.put(
            "access_token",
            Prado.token
        );
        parameters.put(
            "package_id",
            context.packageName
        );
        parameters.put(
            "device_lang",
            Locale.getDefault().language
        );
        // Tablets are sent as "2" and all other devices as "1".
        parameters.put(
            "device_type",
            if (ScreenUtils.getIsTablet(context)) "2" else "1"
        );
        parameters.put(
            "omidpn",
            PradoConstantDef.OM_PARTNER_NAME
        );
        parameters.put(
            "omidpv",
            Prado.getSDKVersion()
        );
        // "version" and "sdk_version" are fixed at "4", while "omidpv" and "actual_sdk_version"
        // both carry the running SDK version.
        parameters.put(
            "version",
            "4"
        );
        parameters.put(
            "sdk",
            SDKContext.SDKType.prado.name
        );
        parameters.put(
            "sdk_version",
            "4"
        );
        parameters.put(
            "actual_sdk_version",
            Prado.getSDKVersion()
        );
        parameters.put(
            "os_type",
            "android"
        );
        parameters.put(
            "os_version",
            Build.VERSION.SDK_INT.toString()
        );

        parameters.put(
            "ext",
            PradoConstantDef.EXTENSION_TYPE
        );
        parameters.put(
            "ext_version",
            PradoConstantDef.EXTENSION_VERSION
        );

        // UA info
        var userAgent = Utils.getDefaultUserAgent();
        // Example: a user agent of "... Chrome/120.0.6099.43 Mobile Safari/537.36" is cut to start
        // at "Chrome", split on spaces to "Chrome/120.0.6099.43", then split on "/" and sent as
        // "c_120.0.6099.43"; with no user agent, no "Chrome" token or nothing after the slash, the
        // value stays "w".
        var webViewVersion = "w";
        if (userAgent != null && userAgent.contains("Chrome")) {
            userAgent = userAgent.substring(
                userAgent.indexOf("Chrome"),
                userAgent.length
            );
            val uaParts = userAgent.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray();
            if (uaParts.isNotEmpty()) {
                val chromeParts = uaParts[0].split("/".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray();
                if (chromeParts.size > 1) {
                    webViewVersion = "c_" + chromeParts[1];
                }
            }
        }
        parameters.put(
            "webview_version",
            webViewVersion
        );

        // Size absolute info
        val screenSize = ScreenUtils.getScreenSize(context);
        // Height is the y and width the x of the point from ScreenUtils.getScreenSize.
        parameters.put(
            "resolution_height",
            screenSize.y
        );
        parameters.put(
            "resolution_width",
            screenSize.x
        );
        parameters.put(
            "screen_size",
            ScreenUtils.getDeviceScreenSizeInInches(context)
        );

        // Size relative info
        val density =
            context.resources.displayMetrics.density;
        // This is the display density scale factor, a float such as 2.0 or 3.0, not a
        // dots-per-inch count.
        parameters.put(
            "dpi",
            density
        );

        // Masking keeps only the size bits of screenLayout, so a layout of 0x12 yields 2, the
        // normal size class, and the other layout flags are dropped.
        val screenCategory =
            context.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
        parameters.put(
            "screen_category",
            screenCategory
        );

        // Global Application Info
        var appVersionCode = "";
        var appVersionName = "";
        // getPackageInfo throws when the package cannot be found; any exception here is only
        // logged, so the request is still built.
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                0
            );
            // If the lookup fails, both are sent as empty strings.
            appVersionCode = packageInfo.versionCode.toString();
            appVersionName = packageInfo.versionName ?: "";
        } catch (e: Exception) {
            KPLogger.e(
                TAG,
                "Error when trying to get app version name and code: ${e.message}"
            )
        }
        parameters.put(
            "app_version_code",
            appVersionCode
        );
        parameters.put(
            "app_version_name",
            appVersionName
        );

        // Device Info
        parameters.put(
            "manufacturer",
            Build.MANUFACTURER
        );
        parameters.put(
            "model",
            Build.MODEL
        );

        // Network Info
        parameters.put(
            "carrier_name",
            Utils.getCarrierName(context)
        );
        parameters.put(
            "network_type",
            Utils.getNetworkType(context)
        );

        return parameters;
    }

    override fun getWaterfallParameters(context: Context): ContentValues {
        // Waterfall requests reuse every basic parameter and add to the same map, so a key put
        // here would replace a basic one of the same name.
        val callbackEventParameters = getBasicParameters(context);
        // COPPA is always sent as 0 from here.
        callbackEventParameters.put(
            "coppa",
            0
        );

        // GDPR and consent
        callbackEventParameters.put(
            "consent",
            ConsentUtil.getIABConsentString(context)
        );

        callbackEventParameters.put(
            "gdpr",
            ConsentUtil.getIABGdprForServerRequest(context)
        );

        // The lookup runs on every call and before consent is checked, so it can block on the
        // service binding even when consent later excludes the id. Without the vendor consent
        // tested below, neither this id nor the session fallback is added and the request carries
        // no ifa key.
        val advertiserIdData =
            AdvertiserIdData.getAdvertiserIdData(context);
        Logger.d(
            TAG,
            advertiserIdData.toString()
        );
        // This is the consent you need to check for Prado to use and share the AAID
        val pradoConsented = ConsentUtil.hasConsent(
            context,
            PRADO_IAB_VENDOR_ID
        );
        // Check for AAID signal
        if (advertiserIdData.androidAdvertiserId != null && advertiserIdData.isTrackingLimited != true && UUID(
                0,
                0
            ).toString() != advertiserIdData.androidAdvertiserId && pradoConsented
        ) {
            // Reached only when there is an id, tracking is not limited (a null flag counts as not
            // limited), the id differs from the all-zero UUID string, and the vendor has consent.
            callbackEventParameters.put(
                "ifa",
                advertiserIdData.androidAdvertiserId
            );
            // ifa_type tells the server the value is the advertising id rather than the session
            // value set in the other branch.
            callbackEventParameters.put(
                "ifa_type",
                "aaid"
            );
        } else if (pradoConsented) {
            // Fall back to the session ifa
            setSessionIfa(
                context,
                callbackEventParameters
            );
        }
        return callbackEventParameters;
    }
}
