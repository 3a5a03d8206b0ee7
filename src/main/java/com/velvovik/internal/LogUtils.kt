/*
 * Logs message and detail, joined with no separator, under the given tag and priority.
 */
package com.velvovik.internal

import android.util.Log

internal object LogUtils {
    @JvmStatic
    fun log(message: String, detail: String, priority: Int, tag: String) {
        Log.println(priority, tag, message + detail)
    }
}
