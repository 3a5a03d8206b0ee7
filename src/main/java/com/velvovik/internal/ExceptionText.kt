/*
 * Builds the one-line log text used by CallbackDispatcher, for example "Callback:
 * IllegalStateException: boom (cause IOException)". Only the cause's class is named, not its
 * message.
 */
package com.velvovik.internal

/**
 * One-line text of an exception for the logs.
 */
internal object ExceptionText {
    /** Appends the class and message of [e] to [prefix] and returns the whole text. */
    @JvmStatic
    fun describe(e: Throwable, prefix: StringBuilder): String {
        prefix.append(e.javaClass.simpleName)
        e.message?.let { prefix.append(": ").append(it) }
        e.cause?.let { prefix.append(" (cause ").append(it.javaClass.simpleName).append(')') }
        return prefix.toString()
    }
}
