/*
 * A web ad whose start page is loaded from onReady, a base-class hook, instead of onCreate. Page
 * JavaScript closes it through onCloseSelected, which reports the closed event and finishes on the
 * UI thread. onInstallSelected only reports the click, and the close-button callbacks do nothing
 * here. instanceRef points weakly at the most recently created instance.
 */
package com.cysarel.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.cysarel.AdEventReporter;
import com.cysarel.event.PresentEvent;

import java.lang.ref.WeakReference;

public class WebAdActivity extends BaseWebActivity {

    boolean isClosed = false;
    /**
     * Being weak, it never keeps a destroyed activity alive; get() may return null, and the field
     * is not cleared on destroy.
     */
    public static WeakReference<WebAdActivity> instanceRef = new WeakReference<WebAdActivity>(null);


    private void reportClosed() {
        isClosed = true;
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_AD_CLOSED);
    }

    @Override
    protected void onReady() {
        progressBar.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(adItem.getStartFilePath())) {
            webView.loadUrl(adItem.getStartUrl());
        } else {
            webView.loadUrl("file://" + adItem.getStartFilePath());
        }
    }

    @Override
    void onPageLoaded(String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_VIDEO_START);
    }

    @Override
    void onCloseConfirmed() {

    }

    @Override
    void onCloseClicked() {
    }

    @Override
    Pair<Object, String> createJsInterface() {
        return new Pair<Object, String>(new AdJsBridge(), "GALROVELAds");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instanceRef = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports closed only if the page's close call has not already done so.
        if (!isClosed) {
            reportClosed();
        }
    }

    private class AdJsBridge {
        @JavascriptInterface
        public void onCloseSelected() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    reportClosed();
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void onInstallSelected() {
            // Only reports an event and touches no view, so it runs directly on the bridge thread.
            AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
        }
    }
}
