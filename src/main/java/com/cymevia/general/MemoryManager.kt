/*
 * SDKContext.initialize calls resetSession, and its lifecycle hook calls onActivityDestroyed for
 * every destroyed Activity.
 */
package com.cymevia.general

import android.app.Activity

/**
 * Clears what an SDK keeps per session and per Activity; called by SDKContext.
 */
interface MemoryManager {
    fun resetSession()

    fun onActivityDestroyed(activity: Activity)
}
