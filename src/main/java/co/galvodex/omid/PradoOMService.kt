/*
 * Gives the engine an OMService whose start and finish calls only write debug lines, the start
 * line naming the partner constant and SDK version.
 */
package co.galvodex.omid

import android.view.View
import co.galvodex.sdk.Prado
import co.galvodex.sdk.PradoConstantDef
import co.galvodex.utils.Logger
import com.cymevia.sdk.omid.OMService

/**
 * Open Measurement sessions of Prado's web creatives, as partner OM_PARTNER_NAME at the SDK
 * version. No OM library is bundled, so sessions are only logged.
 */
class PradoOMService private constructor() : OMService {
    companion object {
        private const val TAG = "PradoOMService"

        /**
         * Created on first access under a lock, and the constructor is private, so all callers
         * share this one instance.
         */
        val instance: PradoOMService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PradoOMService() }
    }

    override fun startSession(adView: View) {
        Logger.d(TAG, "OM session started for ${PradoConstantDef.OM_PARTNER_NAME} ${Prado.getSDKVersion()}")
    }

    override fun finishSession(adView: View) {
        Logger.d(TAG, "OM session finished")
    }
}
