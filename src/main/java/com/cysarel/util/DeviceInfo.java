/*
 * Lazily creates one shared holder whose User-Agent stays null until setUserAgent is called; until
 * then, tracking requests carry no User-Agent header.
 */
package com.cysarel.util;

import android.content.Context;

/**
 * 应用的设备信息，追踪请求使用其中的User-Agent。
 */
public class DeviceInfo {
    private static DeviceInfo instance;
    private String userAgent;

    public static synchronized DeviceInfo get(Context context) {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
