/*
 * Engine-level init result; SDKInitializationListenerAdapter turns it into the public listener's
 * calls.
 */
package com.cymevia.sdk

/**
 * Hears the answer to SDKContext.initialize, on the main thread.
 */
interface SDKInitializationListener {
    fun onInitSuccess()

    fun onInitError(error: KPError)
}
