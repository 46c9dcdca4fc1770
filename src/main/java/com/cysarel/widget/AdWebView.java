/*
 * Shows inline HTML, exposes a bridge object to the page's scripts and starts playback by calling
 * the page's play() function.
 */
package com.cysarel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * 原生落地页的WebView，页面的JS接口名为"CysaRelNative"。
 */
public class AdWebView extends WebView {

    public AdWebView(Context context) {
        super(context);
    }

    public void loadContent(String html) {
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setJsBridge(Object bridge) {
        // JavaScript must be on for the bridge to work, and an added interface reaches the page
        // only from its next load, so call this before loadContent.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(bridge, "CysaRelNative");
    }

    public void play() {
        loadUrl("javascript:play()");
    }
}
