/*
 * Copies code and message out of a KPError at construction, so the public type exposes no engine
 * type; only SDK code can build one.
 */
package co.galvodex.sdk

import com.cymevia.sdk.KPError

/** A Prado failure: 101 no connection, 1000 not initialised, 10404 no fill, and others. */
class PradoError internal constructor(error: KPError) {
    val code: Int = error.code
    val message: String = error.message

    override fun toString(): String = "PradoError($code: $message)"
}
