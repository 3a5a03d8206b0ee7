/*
 * Holds process-wide SDK state: the credentials and API manager that ads and banners read, plus
 * one SDKContext built with a PradoMemoryManager. initialize must run before any ad or banner is
 * created, because apiManager, publisherId and token are lateinit and throw if read earlier. It
 * stores the credentials, builds an APIManager and passes it to sdkContext.
 */
package co.galvodex.sdk

import android.content.Context
import co.galvodex.server.PradoAPIConfiguration
import com.cymevia.sdk.SDKContext
import com.cymevia.sdk.server.APIManager

class Prado {

    companion object {
        lateinit var apiManager: APIManager
            private set
        lateinit var publisherId: String
            private set
        lateinit var token: String
            private set

        @JvmStatic
        fun getSDKVersion(): String = PradoConstantDef.SDK_VERSION

        private val sdkContext = SDKContext(SDKContext.SDKType.prado, PradoMemoryManager())

        @JvmStatic
        @Synchronized
        fun initialize(context: Context, publisherId: String, token: String, listener: PradoInitializationListener) {
            Prado.publisherId = publisherId
            Prado.token = token
            // APIManager gets the application context, which lives as long as the process, while
            // sdkContext.initialize still receives the context as passed.
            val applicationContext = context.applicationContext

            // A repeated call replaces apiManager with a new instance.
            apiManager = APIManager(applicationContext, PradoAPIConfiguration(), publisherId, token)

            sdkContext.initialize(context, apiManager, SDKInitializationListenerAdapter(listener))
        }

        @JvmStatic
        val isInitialized: Boolean
            /**
             * Uses the same companion lock as initialize, so the check waits until a running
             * initialize call returns.
             */
            @Synchronized get() = sdkContext.isInitialized

        /**
         * Writes the global fields in PradoConstantDef. For example, ("react", "2.1") stores
         * EXTENSION_TYPE "android_react" and EXTENSION_VERSION "2.1".
         */
        @JvmStatic
        fun setExtension(extensionType: String, extensionVersion: String) {
            // "unity" is kept as is; every other type gets the android_ prefix
            PradoConstantDef.EXTENSION_TYPE = if(extensionType == "unity") extensionType else "android_$extensionType"

            PradoConstantDef.EXTENSION_VERSION = extensionVersion
        }
    }
}
