/*
 * Writes engine lines under a fixed tag. The two-argument e lets a caller pick its own tag for
 * errors; debug has no such overload.
 */
package com.cymevia.general.utils

import android.util.Log

/**
 * Logging of the SDK engine, through android.util.Log under one tag unless a tag is given.
 */
object KPLogger {
    private const val TAG = "KPLogger"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
