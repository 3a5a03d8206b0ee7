/*
 * Pairs a numeric code with a text. When no text is passed, the constructor picks one from a fixed
 * table by code, and unknown codes get the internal-error text.
 */
package com.cleversolutions.ads

/**
 * Error of an ad load or show: a code and a message. Without a message the code's default text is
 * used.
 */
open class AdError @JvmOverloads constructor(
    val code: Int,
    message: String? = null
) {
    /**
     * Computed once at construction: AdError(3) gets "No Fill", while AdError(3, "x") keeps "x".
     */
    val message: String = message ?: defaultMessage(code)

    /**
     * Gives only the message, so printing the object does not show the code.
     */
    override fun toString(): String = message

    companion object {
        const val CODE_INTERNAL_ERROR = 0
        const val CODE_NOT_READY = 1
        const val CODE_NO_CONNECTION = 2
        const val CODE_NO_FILL = 3
        const val CODE_NOT_INITIALIZED = 7
        const val CODE_TIMEOUT = 8
        const val CODE_CONFIGURATION_ERROR = 10
        const val CODE_INTERVAL_NOT_YET_PASSED = 11
        const val CODE_ALREADY_DISPLAYED = 12
        const val CODE_APP_IS_PAUSED = 13

        /**
         * Shared prebuilt instances with default texts, for the common codes only.
         */
        @JvmField
        val NOT_READY = AdError(CODE_NOT_READY)

        @JvmField
        val NO_CONNECTION = AdError(CODE_NO_CONNECTION)

        @JvmField
        val NO_FILL = AdError(CODE_NO_FILL)

        @JvmField
        val NOT_INITIALIZED = AdError(CODE_NOT_INITIALIZED)

        @JvmField
        val TIMEOUT = AdError(CODE_TIMEOUT)

        /**
         * CODE_INTERNAL_ERROR has no entry of its own. It and unlisted codes such as 4 or 9 fall
         * to the else branch.
         */
        private fun defaultMessage(code: Int): String = when (code) {
            CODE_NOT_READY -> "Ad are not ready"
            CODE_NO_CONNECTION -> "No internet connection detected"
            CODE_NO_FILL -> "No Fill"
            CODE_NOT_INITIALIZED -> "Not initialized"
            CODE_TIMEOUT -> "Timeout"
            CODE_CONFIGURATION_ERROR -> "Invalid configuration"
            CODE_INTERVAL_NOT_YET_PASSED -> "The interval between impressions has not yet passed"
            CODE_ALREADY_DISPLAYED -> "Another ad is already displayed on the screen"
            CODE_APP_IS_PAUSED -> "The application is paused"
            else -> "Internal error"
        }
    }
}
