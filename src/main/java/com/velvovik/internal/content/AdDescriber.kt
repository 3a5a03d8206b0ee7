/*
 * Holds the per-request data shared by all request types and also serves as their timeout job. run
 * fails the request, and onFailure cancels the job, so a failure reported first stops the timeout.
 */
package com.velvovik.internal.content

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.mediation.MediationAdData
import com.velvovik.internal.services.CASServices
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.base.CASJob

/**
 * What a request knows of its source: casId, source data, label and extra parameters. As a job it
 * is the request's timeout: it fails the request with code 8.
 */
internal abstract class AdDescriber(@JvmField val casId: String) : CASJob() {
    @JvmField
    var adData: MediationAdData? = null

    /** Label of the source's unit; "Core" skips the connection check of show. */
    @JvmField
    var unitLabel = ""

    @JvmField
    var extraParams: HashMap<String, Any?>? = null

    @JvmField
    var startTime = System.currentTimeMillis()

    val context: Context?
        get() = CASServices.contextService.context

    fun getContextService(): ContextService = CASServices.contextService

    /** A null value removes the key. */
    fun setParameter(key: String, value: Any?) {
        if (value == null) {
            extraParams?.remove(key)
        } else {
            // The map is created on the first non-null value, so a request without parameters
            // keeps null.
            val params = extraParams ?: HashMap<String, Any?>().also { extraParams = it }
            params[key] = value
        }
    }

    /** The request's own parameters first, then the source's. */
    fun getStrParameter(key: String): String? =
        extraParams?.get(key)?.toString() ?: adData?.getStrParameter(key)

    /**
     * Reads through getStrParameter, so a request parameter overrides the source's. Example: "30"
     * gives 30, while a missing or non-numeric value such as "abc" gives defaultValue.
     */
    fun getIntParameter(key: String, defaultValue: Int): Int =
        getStrParameter(key)?.toIntOrNull() ?: defaultValue

    /**
     * Measured from construction, or from wherever startTime was last set.
     */
    fun elapsedMillis(): Long = System.currentTimeMillis() - startTime

    open fun onFailure(error: AdError) {
        cancelJob()
        if (CAS.settings.debugMode) {
            // Logged only in debug mode, with the time elapsed since startTime.
            Log.println(Log.DEBUG, "CAS.AI", "$casId > ${adData?.sourceName}: Failed [${elapsedMillis()} ms]: $error")
        }
    }

    override val isJobActive: Boolean
        get() = false

    override fun run() {
        onFailure(AdError.TIMEOUT)
    }

    companion object {
        @JvmStatic
        fun describe(data: MediationAdData): String =
            "${data.sourceName} (${data.sourceId}) ${data.label}: adapter not found"
    }
}
