/*
 * Application subclass that builds the shared DNS, network and repository objects once and hooks
 * into every activity's lifecycle. Calls to getInstance before onCreate has run throw, because
 * instance is lateinit.
 */
package com.belbenix.lpvision

import android.app.Activity
import android.app.Application
import android.os.Bundle

class LpVisionApp : Application() {
    lateinit var dnsManager: DnsManager
    lateinit var networkManager: NetworkManager
    lateinit var repository: DataRepository

    companion object {
        private lateinit var instance: LpVisionApp
        fun getInstance(): LpVisionApp = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppLanguage.initialize(this)

        // Built in this order because each object is passed into the next one's constructor.
        dnsManager = DnsManager(this)
        networkManager = NetworkManager(this, dnsManager)
        repository = DataRepository(networkManager, dnsManager)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                // LaunchActivity gets no device mode or theme here; other activities get a light
                // or dark style before their views are created.
                if (activity is LaunchActivity) return
                DeviceMode.apply(activity)
                activity.setTheme(if (ThemeManager.palette(activity).light) R.style.VisionLight else R.style.VisionDark)
            }

            // DeviceMode is applied both before and after creation.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = DeviceMode.apply(activity)
            // Each resume hook has a matching pause hook below, called for the same three
            // controllers.
            override fun onActivityResumed(activity: Activity) {
                ThemeManager.applyScreen(activity)
                AppUpdates.onResume(activity)
                VpnController.onResume(activity)
                PanelAccounts.onResume(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                AppUpdates.onPause(activity)
                VpnController.onPause(activity)
                PanelAccounts.onPause(activity)
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
