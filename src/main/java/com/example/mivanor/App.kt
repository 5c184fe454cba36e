/*
 * Application subclass that, when the process starts, initialises the shared preference helper and
 * then the Bugly crash reporter, before any activity runs.
 */
package com.example.mivanor

import android.app.Application
import com.example.mivanor.helper.SharedPreferenceUtil
import com.tencent.bugly.crashreport.CrashReport

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        SharedPreferenceUtil.init(this)
        // The final argument turns Bugly's debug mode off.
        CrashReport.initCrashReport(applicationContext, "BUGLY_APP_ID", false);
    }
}
