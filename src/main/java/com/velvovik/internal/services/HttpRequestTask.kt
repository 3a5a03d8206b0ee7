/*
 * Runs one blocking HTTP call with a shared OkHttp client, whose 30-second timeout covers the
 * whole call. It always reports back through the callback on the same thread, even after a
 * failure.
 */
package com.velvovik.internal.services

import android.util.Log
import com.velvovik.internal.ExceptionText
import com.velvovik.mediation.DebugUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * One HTTP request on the current thread; the callback hears the status code and body, or code -1
 * when the request failed.
 */
internal class HttpRequestTask(
    private val request: Request.Builder,
    private val owner: DebugUnit,
    private val callback: ((Int, String?) -> Unit)?
) : Runnable {

    override fun run() {
        // Stays -1, with body null, when execute throws; that is how a callback tells a failure
        // from any HTTP status.
        var code = -1
        var body: String? = null
        try {
            // use closes the response once the code and body have been read.
            client.newCall(request.build()).execute().use {
                code = it.code
                body = it.body?.string()
            }
        } catch (e: Exception) {
            Log.println(
                Log.WARN, "CAS.AI",
                owner.logTag + ": Request failed" + ExceptionText.describe(e, StringBuilder(": "))
            )
        }
        callback?.invoke(code, body)
    }

    companion object {
        private val client by lazy {
            OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
        }
    }
}
