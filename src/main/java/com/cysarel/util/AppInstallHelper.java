/*
 * Opens an ad's destination outside the app, preferring an installed package's launcher over a
 * URL, and reports the OS release string.
 */
package com.cysarel.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class AppInstallHelper {

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 已安装packageName时启动该应用，否则打开url。
     * @return 是否启动了界面
     */
    public static boolean open(Context context, String url, String packageName) {
        // A null result, when the package is missing or has no launcher activity, falls back to
        // the URL.
        Intent intent = TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Needed because context may be the application rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // The log names the URL even when the launch intent was the one that failed.
            AdLogger.error("AppInstallHelper", "no activity for " + url);
            return false;
        }
    }
}
