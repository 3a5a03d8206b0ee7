/*
 * Holds the preferences weakly, so this cache never keeps them alive and get() may return null.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import java.lang.ref.WeakReference

/**
 * The app's default preferences, where consent platforms write the IAB TCF strings.
 */
internal object PreferencesCache {
    @JvmField
    var preferencesRef: WeakReference<SharedPreferences>? = null
}
