/*
 * Bridges engine init results to the public listener. Success passes straight through, and a
 * KPError is reduced to its message, so its code is not passed on.
 */
package co.galvodex.sdk

import com.cymevia.sdk.KPError
import com.cymevia.sdk.SDKInitializationListener

internal class SDKInitializationListenerAdapter(
    private val listener: PradoInitializationListener
) : SDKInitializationListener {
    override fun onInitSuccess() {
        listener.onInitSuccess()
    }

    override fun onInitError(error: KPError) {
        listener.onInitError(error.message)
    }
}
