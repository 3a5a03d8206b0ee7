/*
 * Supplies, for each SDK type, the init and waterfall URLs and their form parameters. APIManager
 * rebuilds these for every request.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context
import java.util.UUID

/**
 * An SDK type's endpoints and request parameters, read by APIManager off the main thread.
 */
abstract class APIConfiguration {
    /** A random id standing for the advertising id for as long as this configuration lives. */
    private val sessionIfa = UUID.randomUUID().toString()

    abstract fun getInitSDKUrl(context: Context): String

    abstract fun getWaterfallUrl(context: Context): String

    abstract fun getBasicParameters(context: Context): ContentValues

    abstract fun getWaterfallParameters(context: Context): ContentValues

    /**
     * Sends the session id in place of an advertising id that can't be used.
     */
    protected fun setSessionIfa(context: Context, parameters: ContentValues) {
        // The id is made once for each configuration, so every request from the same instance
        // sends the same value and a new instance sends a new one.
        parameters.put("ifa", sessionIfa)
        parameters.put("ifa_type", "session")
    }
}
