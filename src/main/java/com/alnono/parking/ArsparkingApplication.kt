/*
 * Application subclass that publishes itself and the screen in front through static fields, sets
 * up logging and Firebase at start, and supplies WorkManager's configuration. instance and
 * getAppContext only work after onCreate has run, because both read the field set there.
 * currentActivity follows the resume and destroy callbacks, so other code can show dialogs on
 * whichever screen is in front.
 */
package com.alnono.parking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.work.Configuration
import com.alnono.parking.pref.PrefMgr
import com.google.firebase.FirebaseApp
import timber.log.Timber

class ArsparkingApplication : Application(), Configuration.Provider {

    /**
     * Built on the first getPreference call rather than in onCreate.
     */
    private val prefMgr by lazy { PrefMgr() }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Plants a tree only when none exists, so a second onCreate in one process does not log
        // each line twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        FirebaseApp.initializeApp(this)

        // 앞에 있는 화면 Activity를 기억 (DialogUtils가 사용)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { currentActivity = activity }
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // Cleared only if the destroyed Activity is still the recorded one, so a screen
                // resumed before this one is destroyed keeps its place.
                if (currentActivity === activity) currentActivity = null
            }
        })
    }

    fun getPreference(): PrefMgr = prefMgr

    // WorkManager is initialized on demand from here, not by a content provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    companion object {
        @JvmStatic
        var instance: ArsparkingApplication? = null
            private set

        @JvmStatic
        var currentActivity: Activity? = null
            private set

        // Throws NullPointerException if called before onCreate has set instance.
        @JvmStatic
        fun getAppContext(): Context = instance!!.applicationContext
    }
}
