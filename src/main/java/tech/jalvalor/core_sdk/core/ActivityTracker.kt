/*
 * Counts started activities so that only a move from none to one resets AdAnalytics.startTime.
 */
package tech.jalvalor.core_sdk.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Starts a new analytics session each time the app comes back to the foreground.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        // If A and then B start, only A's start resets the time. Once both stop, the count is 0,
        // and the next start resets the time again.
        if (started++ == 0) AdAnalytics.startTime.set(System.currentTimeMillis())
    }

    override fun onActivityStopped(activity: Activity) {
        if (started > 0) started--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
