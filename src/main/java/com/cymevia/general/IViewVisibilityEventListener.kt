/*
 * A functional interface, so a Kotlin lambda taking the visible flag can be passed directly.
 */
package com.cymevia.general

/**
 * Hears the visibility changes that ViewVisibilityEventListener reports.
 */
fun interface IViewVisibilityEventListener {
    fun onViewBecameVisible(visible: Boolean)
}
