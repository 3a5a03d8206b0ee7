/*
 * Owns one engine's connection state and hooks it into the app's lifecycle. initialize keeps the
 * given APIManager, caches the user agent, registers the destroy hook on the Application, clears
 * the session through the MemoryManager, and then sends the init request, whose result goes to the
 * listener. isInitialized reads whichever APIManager was given last, so it is false before the
 * first initialize.
 */
package com.cymevia.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.cymevia.general.MemoryManager
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.server.APIManager

/**
 * One SDK's state: its server, whether the init request succeeded, and the Activity lifecycle
 * hooks that clear its ads through the MemoryManager.
 */
class SDKContext(private val sdkType: SDKType, private val memoryManager: MemoryManager) {

    /** The SDK types and their production endpoints; the name is sent as "sdk". */
    enum class SDKType(val envUrl: String, val waterfallUrl: String) {
        prado("https://sdk.galvodex.co", "https://sdk.galvodex.co/api/waterfall")
    }

    /**
     * Null until initialize and replaced by every later call.
     */
    private var apiManager: APIManager? = null

    /** True once the current APIManager's init request is accepted. */
    val isInitialized: Boolean
        get() = apiManager?.isInitialized == true

    /**
     * Only destroy is acted on; every other lifecycle event is ignored. It is held in a field so
     * the very same object can be unregistered.
     */
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            memoryManager.onActivityDestroyed(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    /**
     * Starts a new session (the ads of the previous one are let go) and sends the init request.
     * Call it on the main thread.
     */
    fun initialize(context: Context, apiManager: APIManager, listener: SDKInitializationListener) {
        KPLogger.d("SDKContext | initialize ${sdkType.name}")
        this.apiManager = apiManager
        // Cached on the calling thread before any request goes out, so later readers of
        // getDefaultUserAgent find a value.
        Utils.cacheDefaultUserAgent(context)
        // Removed first, so repeated initialisations register the callbacks once.
        (context.applicationContext as? Application)?.run {
            unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }
        // The session is cleared before the new request is sent, not after its answer.
        memoryManager.resetSession()
        // A null error means success; any KPError goes to onInitError.
        apiManager.initSDK { error ->
            if (error == null) listener.onInitSuccess() else listener.onInitError(error)
        }
    }
}
