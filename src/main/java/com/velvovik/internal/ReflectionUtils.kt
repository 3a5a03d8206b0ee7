/*
 * Probes for optional classes. Class.forName also initialises the class, and a LinkageError from
 * that initialisation also yields null.
 */
package com.velvovik.internal

internal object ReflectionUtils {
    /** The class of that name, or null when the app does not include it. */
    @JvmStatic
    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: LinkageError) {
        null
    }
}
