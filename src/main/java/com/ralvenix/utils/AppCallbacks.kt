/*
 * Lifecycle listener that writes a debug log line when an activity is created or destroyed and
 * when the system reports low memory; every other callback is left empty.
 */
package com.ralvenix.utils

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

/**
 * Registered by MyApplication for the activity and component events; it only logs them.
 */
class AppCallbacks(private val context: Context) : Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // localClassName is the activity's class name without the package prefix, so the log shows
        // short names.
        DebugLog.log("AppCallbacks", "created " + activity.localClassName)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        DebugLog.log("AppCallbacks", "destroyed " + activity.localClassName)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onLowMemory() {
        // The stored context is used only here, to tag the log line with the package name.
        DebugLog.log("AppCallbacks", "low memory in " + context.packageName)
    }
}
