/*
 * Maps Prado error codes 101, 1000 and 10404 to fixed ad errors, and turns any other code into an
 * internal error that keeps the SDK message.
 */
package com.velvovik.adapters.prado

import co.galvodex.sdk.PradoError

import com.cleversolutions.ads.AdError

internal object PradoErrorMapper {

    fun toAdError(e: PradoError): AdError {
        return when (e.code) {
            101 -> {
                AdError.NO_CONNECTION
            }
            1000 -> {
                AdError.NOT_INITIALIZED
            }
            10404 -> {
                AdError.NO_FILL
            }
            else -> {
                AdError(AdError.CODE_INTERNAL_ERROR, e.message)
            }
        }
    }
}
