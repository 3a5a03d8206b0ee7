/*
 * Keeps the given map itself, not a copy, and locks that map for every read and write.
 */
package com.velvovik.internal.content

/**
 * Parameters that stay with a loaded ad (bid notices, exchange size), and its unit label.
 */
class AdUnitExtras(params: HashMap<String, Any?>?, @JvmField val label: String) {
    private val params = params ?: HashMap()

    /** A null value removes the key. */
    fun setParameter(key: String, value: Any?) {
        synchronized(params) {
            if (value == null) params.remove(key) else params[key] = value
        }
    }

    fun getParameter(key: String): Any? = synchronized(params) { params[key] }
}
