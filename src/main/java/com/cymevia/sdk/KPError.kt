/*
 * Each failure kind is an enum constant carrying its numeric code and text, and a KPError wraps
 * one constant, so code and message always belong together.
 */
package com.cymevia.sdk

/**
 * An SDK failure: its type fixes the code and the message.
 */
class KPError(val type: Type) {
    /**
     * Constant names are lower-case and appear as such in any name-based output.
     */
    enum class Type(val code: Int, val message: String) {
        noConnection(101, "No connection to the ad server"),
        notInitialized(1000, "SDK is not initialized"),
        noFill(10404, "No ad available"),
        loadFailedWebViewInit(10500, "Web view could not be created"),
        showFailed(10600, "Ad is not loaded, or is already shown or closed")
    }

    /**
     * Getters rather than stored copies, so both always follow type.
     */
    val code: Int get() = type.code
    val message: String get() = type.message

    override fun toString(): String = "KPError($code: $message)"
}
