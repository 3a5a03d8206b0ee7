/*
 * Sends the SDK's two server requests. initSDK posts the basic parameters and sets isInitialized
 * from the answer's status. requestWaterfall needs that flag; it posts the waterfall parameters
 * plus the ad type and returns the page URL. Both go through post, which builds the URL and
 * parameters lazily on one shared worker thread, so requests from all instances run one at a time,
 * in order. post sends the JSON answer or the error back through the main handler.
 */
package com.cymevia.sdk.server

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.KPError
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Talks to the ad server: the init request and the waterfall request, sent as POST forms from a
 * worker thread (the parameters are built there too); answers come back on the main thread.
 */
class APIManager(
    context: Context,
    private val configuration: APIConfiguration,
    private val publisherId: String,
    token: String
) {
    companion object {
        private const val TAG = "APIManager"
        private val client = OkHttpClient()
        /**
         * This single thread is shared by every instance, so requests never overlap.
         */
        private val worker = Executors.newSingleThreadExecutor()
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Keeps the application context, so no Activity is held.
     */
    private val context = context.applicationContext

    /** Set when the server accepts the init request. */
    @Volatile
    var isInitialized = false
        private set

    /** Sends the init request; the listener gets null when the server accepts it. */
    fun initSDK(listener: (KPError?) -> Unit) {
        post({ configuration.getInitSDKUrl(context) }, { configuration.getBasicParameters(context) }) { answer, error ->
            isInitialized = answer?.optString("status") == "ok"
            KPLogger.d("APIManager | init $publisherId: ${answer ?: error}")
            // Network errors are passed through as they are, and an answer without "ok" becomes
            // notInitialized.
            listener(error ?: if (isInitialized) null else KPError(KPError.Type.notInitialized))
        }
    }

    /**
     * Asks the waterfall for an ad of the given type; the listener gets the creative page URL, or
     * the error (not initialised, no fill, no connection).
     */
    fun requestWaterfall(adType: String, extraParameters: ContentValues?, listener: (String?, KPError?) -> Unit) {
        if (!isInitialized) {
            // Posted, so the listener always runs later on the main thread, just as it does for a
            // server answer.
            mainHandler.post { listener(null, KPError(KPError.Type.notInitialized)) }
            return
        }
        // A lambda, so the parameters are built on the worker thread and not on the caller's
        // thread.
        val parameters = {
            configuration.getWaterfallParameters(context).apply {
                put("ad_type", adType)
                // putAll replaces existing keys, so an extra ad_type would replace the one above.
                extraParameters?.let { putAll(it) }
            }
        }
        post({ configuration.getWaterfallUrl(context) }, parameters) { answer, error ->
            val url = answer?.optString("url")
            when {
                error != null -> listener(null, error)
                // An answer for another ad type is no fill for this one.
                answer?.optString("status") == "ok" && answer.optString("ad_type") == adType && !url.isNullOrEmpty() -> listener(url, null)
                else -> listener(null, KPError(KPError.Type.noFill))
            }
        }
    }

    /** Any failure to reach the server or to read its JSON answer is noConnection. */
    private fun post(url: () -> String, parameters: () -> ContentValues, onAnswer: (JSONObject?, KPError?) -> Unit) {
        worker.execute {
            var answer: JSONObject? = null
            var error: KPError? = null
            try {
                val form = FormBody.Builder()
                // Null values are skipped, and every other value is sent as its toString text.
                parameters().valueSet().forEach { (key, value) -> if (value != null) form.add(key, value.toString()) }
                val request = Request.Builder().url(url()).post(form.build())
                Utils.getDefaultUserAgent()?.let { request.header("User-Agent", it) }
                client.newCall(request.build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    // A body that isn't a JSON object also throws here.
                    answer = JSONObject(response.body!!.string())
                }
            } catch (e: Exception) {
                KPLogger.e(TAG, "Request failed: ${e.message}")
                error = KPError(KPError.Type.noConnection)
            }
            mainHandler.post { onAnswer(answer, error) }
        }
    }
}
