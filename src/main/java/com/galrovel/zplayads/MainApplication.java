/*
 * Starts Bugly crash reporting once, when the application process is created and before any
 * activity runs, with debug mode off.
 */
package com.galrovel.zplayads;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class MainApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
  }
}
