/*
 * Runs a playable ad inside the web view that BaseWebActivity provides, reacting to page loads and
 * to calls from page JavaScript. launch picks this class, WebAdActivity or WebActivity from the
 * cached ad's type and passes its id under "extra_parc". The start page (a local file when one is
 * set) shows the close countdown and the install button after their delays. When the page reports
 * the end, either the end page loads and rigidFinished is set, or the page shows its own end card
 * and animatedFinished is set. These two flags choose which end, close and landing-page URLs are
 * reported, and isAdClosed lets onDestroy send the closed event when no close path did.
 */
package com.cysarel.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.cysarel.AdEventReporter;
import com.cysarel.ad.AdInfo;
import com.cysarel.ad.AdManager;
import com.cysarel.event.PresentEvent;
import com.cysarel.util.AdLogger;
import com.cysarel.util.AppInstallHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayableADActivity extends BaseWebActivity {

    /**
     * Set once the end page has loaded; replay clears it.
     */
    boolean rigidFinished;
    /**
     * Set when the page reports its animated end card; replay clears it.
     */
    boolean animatedFinished;
    /**
     * Once true it stays true, so later start-page loads skip the start event and reuse
     * orientationMode instead of asking the page again.
     */
    boolean isReplaying;
    /**
     * The last orientation read from the page's getOrientation(); null until the first successful
     * read.
     */
    private String orientationMode;
    private int replayCount;
    private boolean isAdClosed;
    /**
     * Follows onResume and onPause so that resumeMedia does nothing while the activity is in the
     * background.
     */
    private boolean isResumed;

    /**
     * The ad must already be cached in AdManager; otherwise the call only logs and no activity
     * starts. A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, as Android requires
     * when starting an activity from outside an activity.
     */
    public static synchronized void launch(final Context context, final String parcId) {
        AdInfo ad = AdManager.getInstance().getAd(parcId);
        if (ad == null) {
            AdLogger.error("PlayableADActivity", "error: not cached the tag");
            return;
        }
        Intent intent;
        if (ad.isPlayable()) {
            intent = new Intent(context, PlayableADActivity.class);
        } else if (ad.isWebAd()) {
            intent = new Intent(context, WebAdActivity.class);
        } else {
            intent = new Intent(context, WebActivity.class);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putString("extra_parc", parcId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private boolean isStartUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return TextUtils.equals(url, "file://" + adItem.getStartFilePath()) || TextUtils.equals(url, adItem.getStartUrl());
    }

    private boolean isEndUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return TextUtils.equals(url, "file://" + adItem.getEndFilePath()) || TextUtils.equals(url, adItem.getEndUrl());
    }

    private void loadStartPage() {
        // Posted because landingPageReplay calls this from the JavaScript thread, and web view
        // calls belong on the UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(adItem.getStartFilePath())) {
                    webView.loadUrl(adItem.getStartUrl());
                } else {
                    webView.loadUrl("file://" + adItem.getStartFilePath());
                }
            }
        });
    }

    private void closeAd() {
        reportClosed();
        reportWinUrl();
        // Touch events are collected here only when the ad closes before reaching either end
        // state; the end paths collect them on their own.
        if (!rigidFinished && !animatedFinished) {
            collectEvents();
        }
        finish();

    }

    private void reportSuccessAndClosed() {
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_SUCCESSFUL);
        reportClosed();
    }

    private void reportClosed() {
        isAdClosed = true;
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_AD_CLOSED);
    }

    private void collectEvents() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // evaluateJavascript exists from KitKat on; older devices skip the collection and send no
        // click report.
        webView.evaluateJavascript("getEvents()", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String s) {
                StringBuilder sb = new StringBuilder();
                sb.append("x,y,t:");
                try {
                    // The callback gets the JSON text of getEvents()'s result. With events
                    // [{center:{x:10,y:20},videoTime:3}] the report is "x,y,t:10.0,20.0,3.0:", and
                    // a missing x, y or videoTime becomes -1.0.
                    JSONObject obj = new JSONObject(s);
                    JSONArray eventsArray = obj.getJSONArray("events");
                    int length = eventsArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject event = eventsArray.getJSONObject(i);
                        JSONObject center = event.optJSONObject("center");
                        double x = center.optDouble("x", -1);
                        double y = center.optDouble("y", -1);
                        double time = event.optDouble("videoTime", -1);
                        sb.append(x);
                        sb.append(",");
                        sb.append(y);
                        sb.append(",");
                        sb.append(time);
                        sb.append(":");
                    }
                } catch (Exception e) {
                    sb.append(-1);
                    sb.append(",");
                    sb.append(-1);
                    sb.append(",");
                    sb.append(-1).append(":");
                }
                reportClickUrl(sb.toString());
            }
        });
    }

    private void onInstallClicked() {
        openAppOrDownload();
        // The start URL report is tagged by the end state reached; with neither flag set, none is
        // sent.
        if (rigidFinished) {
            reportStartUrl("rigid");
        } else if (animatedFinished) {
            reportStartUrl("animated");
        }
        reportCloseUrls();
        AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    private void resumeMedia() {
        if (!isResumed) {
            return;
        }
        // Resumes both the page's media and its background music player.
        webView.loadUrl("javascript:resumeVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    private void pauseMedia() {
        webView.loadUrl("javascript:pauseVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    @Override
    void onPageLoaded(String url) {
        if (isStartUrl(url)) {
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // Half a second after the start page shows, the page receives the Android version and
            // an SDK version number, and then startAd() is called.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setAndroidVersion('" + AppInstallHelper.getAndroidVersion() + "')");
                    webView.loadUrl("javascript:setSdkVersionNumber('2.4.0')");
                    webView.loadUrl("javascript:startAd()");
                }
            }, 500);

            // Direct-close ads count down the close delay; other ads count down the skip delay
            // when it is zero or more. With neither, no countdown or orientation fetch happens. On
            // replays the saved orientation is applied instead of asking the page.
            if (adItem.isDirectClose()) {
                if (!isReplaying) {
                    fetchOrientation(adItem.getCloseDelay());
                } else {
                    applyOrientation(orientationMode, false);
                }
            } else if (adItem.getSkipDelay() >= 0) {
                if (!isReplaying) {
                    fetchOrientation(adItem.getSkipDelay());
                } else {
                    applyOrientation(orientationMode, false);
                }
            }
            if (adItem.getInstallButtonDelay() > 0) {
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:showInstallButton()");
                    }
                }, adItem.getInstallButtonDelay() * 1000);
            }
        } else if (isEndUrl(url)) {
            // Reaching the end page is the rigid end state: the close button is hidden, and a
            // replay button is shown if replay is enabled.
            hideCloseButton();
            rigidFinished = true;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setSdkVersionNumber('2.4.0')");
                    if (adItem.isReplayEnabled()) {
                        webView.loadUrl("javascript:showReplayBtn()");
                    }
                }
            });
        }
    }

    @Override
    void onCloseConfirmed() {
        closeAd();
    }

    @Override
    boolean canGoBackOnUrl(String url) {
        String endHttpUrl = adItem.getEndUrl();
        String endFileUrl = "file://" + adItem.getEndFilePath();
        String startHttpUrl = adItem.getStartUrl();
        String startFileUrl = "file://" + adItem.getStartFilePath();
        // Back navigation is refused on the start and end pages, in both URL and file forms.
        return !TextUtils.equals(url, endHttpUrl) && !TextUtils.equals(url, endFileUrl)
                && !TextUtils.equals(url, startHttpUrl) && !TextUtils.equals(url, startFileUrl);
    }

    @Override
    void onCloseClicked() {
        // Rigid and animated ends report success and finish. Before either end, a direct-close ad
        // closes at once; other ads show the confirmation dialog and pause media, then return
        // without finishing, leaving onCloseConfirmed or onDialogDismissed to decide what happens
        // next.
        if (rigidFinished) {
            reportSuccessAndClosed();
            reportEndUrl("rigid");
        } else if (!animatedFinished) {
            if (adItem.isDirectClose()) {
                closeAd();
                return;
            }
            closeDialog.show();
            closeDialog.setOrientation(displayOrientation);
            pauseMedia();
            return;
        } else {
            reportSuccessAndClosed();
            reportEndUrl("animated");
        }
        finish();
    }


    /**
     * These methods run on the JavaScript thread, so those that touch views post to webView; the
     * flag changes happen directly on that thread.
     */
    private class PlayableAdJsBridge {
        @JavascriptInterface
        public void replay() {
            AdLogger.debug("PlayableADActivity", "replay: ");
            // Resets both end states; only landingPageReplay reloads the page itself.
            replayCount++;
            rigidFinished = false;
            animatedFinished = false;
            // With no close delay and no skip countdown, the close button is hidden for the
            // replayed run.
            if (adItem.getCloseDelay() <= 0 && adItem.getSkipDelay() < 0) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.GONE);
                    }
                });
            }
            isReplaying = true;
        }

        @JavascriptInterface
        public void landingPageReplay() {
            AdLogger.debug("PlayableADActivity", "replay: from landingPageReplay");
            replay();
            loadStartPage();
        }

        @JavascriptInterface
        public void MediapageClick() {
            AdLogger.debug("PlayableADActivity", "MediapageClick: ");
            onInstallClicked();
        }

        @JavascriptInterface
        public void MediapageClose() {
            closeWebView();
        }

        @JavascriptInterface
        public void mediationStart() {
            // The start event is sent only on the first run, but download URLs are sent on every
            // run.
            if (!isReplaying) {
                AdLogger.debug("PlayableADActivity", "mediationStart: ");
                AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_VIDEO_START);
            }
            reportDownloadUrls();
        }

        @JavascriptInterface
        public void animatedEndCard() {
            AdLogger.debug("PlayableADActivity", "animatedEndCard: ");
            AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_VIDEO_FINISHED);

            // The flag is set before the posted work runs, so a close in that gap already takes
            // the animated path. fetchOrientation(0) sets the close countdown to zero.
            animatedFinished = true;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    collectEvents();
                    fetchOrientation(0);
                }
            });
            reportInstallUrls();
            reportLandingPage("animated");
        }

        @JavascriptInterface
        public void closeWebView() {
            AdLogger.debug("PlayableADActivity", "closeWebView: ");
            // Success and closed are reported in every case; the end state decides whether an end
            // URL or the win URL follows.
            reportSuccessAndClosed();
            if (rigidFinished) {
                reportEndUrl("rigid");
            } else if (!animatedFinished) {
                reportWinUrl();
            } else {
                reportEndUrl("animated");
            }
            finish();
        }

        @JavascriptInterface
        public void goInstallApp() {
            AdLogger.debug("PlayableADActivity", "goInstallApp: ");
            onInstallClicked();
        }

        @JavascriptInterface
        public void mediationEnd() {
            AdLogger.debug("PlayableADActivity", "mediationEnd: ");
            reportInstallUrls();
            // With no end page configured the ad closes, and closeAd collects events only if no
            // end state was reached.
            if (TextUtils.isEmpty(adItem.getEndUrl()) && TextUtils.isEmpty(adItem.getEndFilePath())) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeAd();
                    }
                });
            } else {
                AdEventReporter.getInstance().report(parcId, PresentEvent.PRESENT_VIDEO_FINISHED);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Events are requested before the end page loads, while the playable page
                        // is still the one loaded. Loading the end page then reaches onPageLoaded,
                        // which sets rigidFinished.
                        collectEvents();
                        if (TextUtils.isEmpty(adItem.getEndFilePath())) {
                            webView.loadUrl(adItem.getEndUrl());
                        } else {
                            webView.loadUrl("file://" + adItem.getEndFilePath());
                        }
                        reportLandingPage("rigid");
                    }
                });
            }
        }

        @JavascriptInterface
        public void videoDidFailLoading() {
            // Reports play URLs and an UNKNOWN event, then finishes; onDestroy then sends the
            // closed event because isAdClosed is still false.
            reportPlayUrls();
            AdEventReporter.getInstance().report(parcId, PresentEvent.UNKNOWN);
            finish();
        }
    }

    @Override
    Pair<Object, String> createJsInterface() {
        // Page JavaScript reaches this bridge as "CysaRel".
        return new Pair<Object, String>(new PlayableAdJsBridge(), "CysaRel");
    }

    @Override
    void onDialogDismissed() {
        // Restarts media once the close dialog goes away, subject to isResumed.
        resumeMedia();
    }

    @Override
    int getReplayNum() {
        // The number of replay() calls, handed to the base class.
        return replayCount;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // When adItem is null nothing is loaded or reported; every lifecycle method here repeats
        // this guard.
        if (adItem == null) {
            return;
        }
        loadStartPage();
        reportShowUrls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adItem == null) {
            return;
        }
        // Sends the closed event only if no close path has already done so.
        if (!isAdClosed) {
            reportClosed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adItem == null) {
            return;
        }
        isResumed = false;
        pauseMedia();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adItem == null) {
            return;
        }
        isResumed = true;
        // While the close dialog is up, media stays paused until onDialogDismissed.
        if (!closeDialog.isShowing()) {
            resumeMedia();
        }
    }

    private void fetchOrientation(final int seconds) {
        // The close button's countdown is set first, before the asynchronous orientation reply
        // arrives.
        closeButton.setCount(seconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("getOrientation()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    AdLogger.debug("PlayableADActivity", "onReceiveValue: " + s);
                    try {
                        JSONObject json = new JSONObject(s);
                        // orientationAngle belongs to the base class. A parse error leaves both
                        // values unchanged, so the previous mode is applied.
                        orientationMode = json.optString("orientation", "");
                        orientationAngle = json.optInt("angle", 0);
                    } catch (Exception e) {
                        AdLogger.debug("PlayableADActivity", "getOrientation parse error");
                    }
                    applyOrientation(orientationMode, true);
                }
            });
        } else {
            // Without evaluateJavascript, the default orientation "" is applied.
            applyOrientation("", true);
        }
    }
}
