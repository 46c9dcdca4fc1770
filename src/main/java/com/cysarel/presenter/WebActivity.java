/*
 * Shows a plain web ad. onCreate loads the start page (local file first) and reports show URLs; a
 * page load then reveals the view, applies the default orientation and reports the start event.
 * The close button reports the closed event, plus success unless the ad is direct-close, along
 * with the end URL. onDestroy sends both when nothing closed the ad. Install selections from the
 * page run on the UI thread.
 */
package com.cysarel.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.cysarel.AdEventReporter;
import com.cysarel.event.PresentEvent;

/**
 * Plain web ad page exposed to JavaScript as "GALROVELAds". isClosed keeps the closed event to a
 * single report.
 */
public class WebActivity extends BaseWebActivity {
    private boolean isClosed;

    private void reportSuccessAndClosed() {
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_SUCCESSFUL);
        reportClosed();
    }

    private void reportClosed() {
        isClosed = true;
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_AD_CLOSED);
    }

    private void onInstallClicked() {
        openAppOrDownload();
        reportCloseUrls();
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    @Override
    void onPageLoaded(String url) {
        progressBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        applyOrientation("", true);
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_VIDEO_START);
    }

    @Override
    void onCloseConfirmed() {

    }

    @Override
    void onCloseClicked() {
        // Direct-close ads report only the closed event; both kinds then send the end URL without
        // a tag.
        if (adItem.isDirectClose()) {
            reportClosed();
        } else {
            reportSuccessAndClosed();
        }
        reportEndUrl(null);
        finish();
    }

    @Override
    Pair<Object, String> createJsInterface() {
        return new Pair<Object, String>(new WebJsBridge(), "GALROVELAds");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (adItem == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(adItem.getStartFilePath())) {
            webView.loadUrl(adItem.getStartUrl());
        } else {
            webView.loadUrl("file://" + adItem.getStartFilePath());
        }

        reportShowUrls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adItem is null when onCreate returned early, and then nothing was shown, so nothing is
        // reported.
        if (adItem != null && !isClosed) {
            reportEndUrl(null);
            reportClosed();
        }
    }

    private class WebJsBridge {
        @JavascriptInterface
        public void onInstallSelected() {
            // Bridge calls arrive off the UI thread, so the install handling is posted to webView.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    onInstallClicked();
                }
            });
        }
    }
}
