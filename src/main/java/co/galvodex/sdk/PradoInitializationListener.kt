/*
 * Public counterpart of SDKInitializationListener, with the error reduced to its text.
 */
package co.galvodex.sdk

/** Hears the answer to Prado.initialize, on the main thread. */
interface PradoInitializationListener {
    fun onInitSuccess()

    fun onInitError(error: String)
}
