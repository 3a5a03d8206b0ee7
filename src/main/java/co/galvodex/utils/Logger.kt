/*
 * Forwards debug and error lines with the caller's tag straight to Log, adding nothing.
 */
package co.galvodex.utils

import android.util.Log

/** Logging of the Prado layer, through android.util.Log. */
object Logger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
