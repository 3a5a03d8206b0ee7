/*
 * Observes the app's activities once an application is set. It keeps the last resumed Activity
 * weakly, a paused flag and a count of started activities. When the count reaches zero outside a
 * configuration change, the app is marked as in the background. The next resume with a started
 * activity then counts as a return to the foreground.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import com.velvovik.internal.WeakValue
import com.velvovik.internal.content.screen.ScreenAdBase
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference

/**
 * Follows the app's activities: the last resumed one, whether the app is paused, and its return to
 * the foreground, where a ready auto-show ad is shown.
 */
internal class ActivityTracker : Application.ActivityLifecycleCallbacks {
    @JvmField
    val lastActivity = WeakValue<Activity>(null)

    /** Setting it starts following the app's activities. */
    @Volatile
    var application: Application? = null
        set(value) {
            // Null or the same application changes nothing, and a new one moves the registration,
            // so the tracker is registered with one application at a time.
            if (value == null || value === field) return
            field?.unregisterActivityLifecycleCallbacks(this)
            field = value
            value.registerActivityLifecycleCallbacks(this)
        }

    @Volatile
    @JvmField
    var isPaused = false

    private var startedCount = 0
    private var inBackground = false

    override fun onActivityResumed(activity: Activity) {
        lastActivity.reference = WeakReference(activity)
        isPaused = false
        // Example: leaving the app stops the last activity (count 0, background). Coming back
        // starts it (count 1), and its resume calls onForeground once.
        if (inBackground && startedCount > 0) {
            inBackground = false
            onForeground(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        isPaused = true
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        // Activities started before the tracking began are not counted. A rotation stops and
        // starts the Activity again without leaving the foreground.
        if (startedCount > 0) startedCount--
        if (startedCount == 0 && !activity.isChangingConfigurations) inBackground = true
    }

    /** Shows the first ready auto-show ad, unless an ad is on screen or was just closed. */
    private fun onForeground(activity: Activity) {
        val registry = CASServices.adShowRegistry
        if (ScreenAdBase.current != null || System.currentTimeMillis() < registry.blockUntil) return
        // The weak references are resolved under the registry lock and show is called outside it;
        // entries already collected drop out.
        val screens = synchronized(registry.lock) { registry.activeAds.mapNotNull { it.get() } }
        // Only the first screen in registry order that both allows auto-show and is loaded gets
        // shown.
        screens.firstOrNull { it.autoShowEnabled && it.isLoaded() }?.show(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

/**
 * The mediation's contexts, as the [ActivityTracker] knows them.
 */
internal class AppContextService(private val tracker: ActivityTracker) : ContextService {
    override fun getContext(): Context? = tracker.application

    override fun getApplication(): Application =
        tracker.application ?: throw IllegalStateException("The app gave no context to the mediation")

    /**
     * Returns the last resumed Activity even after it paused, as long as it has not been
     * collected.
     */
    override fun getActivity(): Activity =
        tracker.lastActivity.reference?.get() ?: throw ActivityNotFoundException("No resumed Activity")
}
