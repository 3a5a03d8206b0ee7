/*
 * Connects to the Tenjin SDK through reflection. createInstance obtains the SDK instance with the
 * app context and the API key, picks its impression method, and leaves both in public fields for
 * callers.
 */
package com.velvovik.internal.services

import android.content.Context
import org.json.JSONObject
import java.lang.reflect.Method

/**
 * Impression revenue sent to the Tenjin SDK when the app includes it, found by reflection.
 */
internal class TenjinService(private val apiKey: String) {
    @JvmField
    var sdkInstance: Any? = null

    @JvmField
    var trackMethod: Method? = null

    /** The SDK instance of [sdkClass] for this app, and its ad impression method. */
    fun createInstance(sdkClass: Class<*>?): Any? {
        if (sdkClass == null) return null
        return try {
            // Without an application context nothing is created, and both fields keep their
            // previous values.
            val context = CASServices.contextService.context ?: return null
            val instance = sdkClass.getMethod("getInstance", Context::class.java, String::class.java)
                .invoke(null, context, apiKey)
            // Takes the first public method whose name starts with eventAdImpression and whose
            // only parameter is a JSONObject; this can stay null while the instance is set.
            trackMethod = sdkClass.methods.firstOrNull {
                it.name.startsWith("eventAdImpression") &&
                        it.parameterTypes.contentEquals(arrayOf(JSONObject::class.java))
            }
            sdkInstance = instance
            instance
        } catch (e: Exception) {
            null
        }
    }
}
