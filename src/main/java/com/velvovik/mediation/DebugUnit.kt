/*
 * Gives each mediation part a name that prefixes its log lines.
 */
package com.velvovik.mediation

/**
 * A part of the mediation that names itself in the logs.
 */
interface DebugUnit {
    val logTag: String
}
