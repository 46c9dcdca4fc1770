/*
 * Turns each tracking URL, plus shared query parameters, into one GET request queued on
 * TaskExecutor, so report returns before any request is sent.
 */
package com.cysarel.tracking;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cysarel.util.AdLogger;
import com.cysarel.util.DeviceInfo;
import com.galrovel.zplayads.TaskExecutor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 在后台线程向追踪URL发送GET请求，失败只记录，不重试。
 */
public class AdClickTracker {
    private static final String TAG = "AdClickTracker";

    public static void report(Context context, List<String> urls, Map<String, String> params) {
        // Read once per report call on the caller's thread; when it is null, send sets no
        // User-Agent header.
        final String userAgent = DeviceInfo.get(context).getUserAgent();
        for (String url : urls) {
            // Null or empty entries are skipped; the list itself must not be null.
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            final String target = builder.toString();
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    send(target, userAgent);
                }
            });
        }
    }

    private static void send(String url, String userAgent) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // getResponseCode performs the request; the body is never read, and only the status is
            // logged.
            AdLogger.debug(TAG, url + " -> " + connection.getResponseCode());
        } catch (Exception e) {
            // Malformed URLs and network errors both end up here, and each affects only its own
            // request.
            AdLogger.error(TAG, "report failed: " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
