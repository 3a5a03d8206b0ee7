/*
 * A single global switch, serverUrl, redirects the SDK's requests. While it is set, the helpers
 * return URLs under it and report a test setup; while it is null, they return the given default.
 */
package com.cymevia.sdk.utils

import android.content.Context

/**
 * Points the SDK at another server, such as a local stand-in in tests. Off (null) by default:
 * the production URLs of the SDK type are used.
 */
object TestUtils {
    /** Base URL of the server that takes the init and waterfall requests, e.g. "http://host:port". */
    var serverUrl: String? = null

    fun isMultiEnv(): Boolean = serverUrl != null

    /**
     * Returns serverUrl itself with no path added, unlike the waterfall helpers.
     */
    fun getEnvApiUrl(context: Context, defaultUrl: String): String = serverUrl ?: defaultUrl

    /**
     * Uses the same condition as isMultiEnv.
     */
    fun isTestApp(): Boolean = serverUrl != null

    fun getOverrideWaterfallUrl(context: Context, defaultUrl: String?): String? =
        serverUrl?.let { "$it/api/waterfall" } ?: defaultUrl

    fun getWaterfallUrl(context: Context, defaultUrl: String): String? = getOverrideWaterfallUrl(context, defaultUrl)
}
