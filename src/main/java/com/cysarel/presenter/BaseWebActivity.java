/*
 * Shows an ad inside a full-screen WebView and lets subclasses decide what happens on page load,
 * on close clicks and on close confirmations. onCreate reads a parc id from the intent and looks
 * up its AdRecord through AdManager; without a usable record it reports UNKNOWN and finishes.
 * Otherwise it builds a black FrameLayout holding a hidden WebView, a centred spinner and a hidden
 * CloseButton, prepares a CloseDialog, and then calls onReady. Subclasses call applyOrientation to
 * place and reveal the close button, and they call the report helpers, which send the ad's
 * tracking URLs to AdClickTracker with a replay_num parameter.
 */
package com.cysarel.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.AdEventReporter;
import com.cysarel.ad.AdInfo;
import com.cysarel.ad.AdManager;
import com.cysarel.ad.AdRecord;
import com.cysarel.tracking.AdClickTracker;
import com.cysarel.util.AdLogger;
import com.cysarel.util.AppInstallHelper;
import com.cysarel.util.DeviceInfo;
import com.cysarel.event.PresentEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * AdActivity基础类（WebView形式）。
 */
abstract class BaseWebActivity extends Activity {
    private static final String TAG = "BaseWebActivity";
    private static final int DEFAULT_PROGRESS_BAR_SIZE = 25;
    private static final String KEY_PARC = "extra_parc";
    /**
     * Set from the intent extra in getAdFromIntent, so it can be reported even when loading fails,
     * then replaced by the record's own parc id in onCreate.
     */
    String parcId;
    WebView webView;
    /**
     * onKeyDown treats a visible spinner as "still loading" and lets the back key through while it
     * stays visible.
     */
    View progressBar;
    CloseDialog closeDialog;
    CloseButton closeButton;
    /**
     * 广告当前显示方向，0:竖屏，1:横屏，2:旋转-90度的横屏。
     */
    int displayOrientation = 0;
    /**
     * Stays null only when onCreate finished early, and in that case none of the views are built.
     */
    AdInfo adItem;
    /**
     * Read only by applyOrientation, where -90 moves the close button to the top left.
     */
    int orientationAngle;
    private float density;
    private AdRecord adRecord;
    /**
     * Overwritten on every received error, so a later error without ERR_ACCESS_DENIED clears it;
     * while it is true the back key is not intercepted.
     */
    private boolean accessDenied;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(ViewGroup container) {
        // Starts INVISIBLE, so the page stays hidden behind the black container until a subclass
        // reveals it.
        webView = new WebView(this);
        webView.setVisibility(View.INVISIBLE);// 初始隐藏
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets ad media autoplay without a tap on API 17 and above.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // createJsInterface must return a non-null pair, because both of its halves are used
        // directly.
        Pair<Object, String> jsInterface = createJsInterface();
        webView.addJavascriptInterface(jsInterface.first, jsInterface.second);
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());
        container.addView(webView);

        // Runs after the WebView exists, so that DeviceInfo stores the real browser user agent for
        // other requests.
        DeviceInfo.get(this).setUserAgent(webView.getSettings().getUserAgentString());
    }
    /**
     * Every report carries replay_num from getReplayNum, which is 0 unless a subclass overrides
     * it.
     */
    private void reportUrls(List<String> urls) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("replay_num", String.valueOf(getReplayNum()));
        AdClickTracker.report(this, urls, map);
    }

    private void reportUrlsWithPage(List<String> urls, String url) {
        String landingUrl = url;
        // A null or empty URL becomes "", so landing_page is always a string.
        if (TextUtils.isEmpty(url)) {
            landingUrl = "";
        }
        HashMap<String, String> params = new HashMap<>(2);
        params.put("replay_num", String.valueOf(getReplayNum()));
        params.put("landing_page", landingUrl);
        AdClickTracker.report(this, urls, params);
    }

    private void addProgressBar(ViewGroup container) {
        progressBar = new ProgressBar(this);
        // The spinner is 25dp square; at density 2.0 that is 50 px.
        int size = (int) (DEFAULT_PROGRESS_BAR_SIZE * density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        container.addView(progressBar, params);
    }


    /**
     * The button is 30dp square with 3dp padding and a 10dp margin; at density 3.0 that gives 90
     * px, 9 px and 30 px. It starts GONE and only applyOrientation shows it.
     */
    private void addCloseButton(ViewGroup container) {
        closeButton = new CloseButton(this);
        closeButton.setVisibility(View.GONE);
        int padding = (int) (3 * density);
        closeButton.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (30 * density), (int) (30 * density));
        int m = (int) (10 * density);
        params.setMargins(m, m, m, m);
        closeButton.setLayoutParams(params);
        closeButton.setCloseClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        // A custom delay, when the ad has one, takes precedence over the default close delay; the
        // count only runs when the button is shown with its background.
        if(adItem.hasCustomCloseDelay()){
            closeButton.setCount(adItem.getCustomCloseDelay());
        }else{
            closeButton.setCount(adItem.getCloseDelay());
        }
        container.addView(closeButton);
    }

    /**
     * Returns null when there is no intent, or when the record or its AdInfo is missing; in the
     * second case the record is also marked failed.
     */
    private AdInfo getAdFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        this.parcId = intent.getStringExtra(KEY_PARC);
        this.adRecord = AdManager.getInstance().getRecord(parcId);
        if (adRecord == null || adRecord.getAdInfo() == null) {
            AdRecord.markFailed(adRecord, 0);
            return null;
        }
        return adRecord.getAdInfo();
    }

    private void setupCloseDialog() {
        closeDialog = new CloseDialog(this);
        // "Continue" only dismisses the dialog, while "Close" forwards to onCloseConfirmed; either
        // way the dismiss listener then reaches onDialogDismissed.
        closeDialog.setCloseListener(new CloseDialog.CloseListener() {
            @Override
            public void onContinue() {
            }

            @Override
            public void onClose() {
                onCloseConfirmed();
            }
        });
        closeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDialogDismissed();
            }
        });
    }


    /**
     * Runs last in onCreate, after setContentView, so a subclass can use every view and field
     * here.
     */
    protected void onReady() {
        //子类复写声明。
    }

    /**
     * 页面加载完毕之后的回调。
     * @param url 页面URL
     */
    abstract void onPageLoaded(String url);

    /**
     * 根据方向要求布局并显示关闭按钮。
     * @param requestMode 固定方向要求
     * @param withBackground 为true时显示带背景和倒计时的关闭按钮
     */
    void applyOrientation(String requestMode, boolean withBackground) {
        // 如果是竖屏，按钮应该在右上
        if (!"LANDSCAPE".equals(requestMode)) {
            // Any mode other than "LANDSCAPE", null included, is treated as portrait; closeButton
            // must already exist, so this works only after onCreate.
            closeButton.layoutTopRight();
            displayOrientation = 0;
        } else if (orientationAngle == -90) {
            //如果是横屏，并且旋转方向为-90度，交换按钮方向为左上
            closeButton.layoutTopLeft();
            displayOrientation = 2;
        } else {
            //正向横屏
            closeButton.layoutBottomRight();
            displayOrientation = 1;
        }
        // With a background, the button counts down from its set count and ignores clicks until it
        // reaches zero; the icon alone is clickable at once.
        if (withBackground) {
            closeButton.showWithBackground();
        } else {
            closeButton.showIcon();
        }
    }

    abstract void onCloseConfirmed();

    /**
     * 重载返回按钮事件。
     * @param url 页面URL
     * @return true : 允许WebView后退
     */
    boolean canGoBackOnUrl(String url) {
        // The default is false, so the back key never navigates the WebView history unless a
        // subclass allows it.
        return false;
    }

    /**
     * 用户点击关闭按钮的回调。
     */
    abstract void onCloseClicked();

    void reportClickUrl(String landingPage) {
        // Sends one click URL, which adItem builds from the given landing page.
        reportUrls(Collections.singletonList(adItem.getClickUrl(landingPage)));
    }

    /**
     * 创建webview的JS接口。
     * @return first:接口对象，second:接口名称。
     */
    abstract Pair<Object, String> createJsInterface();

    void reportLandingPage(String currentUrl) {
        reportUrlsWithPage(adItem.getLandingUrls(), currentUrl);
    }

    /**
     * 关闭对话框结果的回调，默认什么都不做。
     */
    void onDialogDismissed() {
    }

    void reportEndUrl(String currentUrl) {
        reportUrlsWithPage(adItem.getEndUrls(), currentUrl);
    }

    /**
     * Subclasses override this to report how many times the ad was replayed.
     */
    int getReplayNum() {
        return 0;
    }

    void reportStartUrl(String currentUrl) {
        reportUrlsWithPage(adItem.getStartUrls(), currentUrl);
    }

    /**
     * 直接隐藏关闭按钮。
     */
    void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

    void reportShowUrls() {
        reportUrls(adItem.getShowUrls());
    }

    void reportWinUrl() {
        reportUrls(Collections.singletonList(adItem.getWinUrl()));
    }

    void reportDownloadUrls() {
        reportUrls(adItem.getDownloadUrls());
    }

    void reportInstallUrls() {
        reportUrls(adItem.getInstallUrls());
    }

    void reportPlayUrls() {
        reportUrls(adItem.getPlayUrls());
    }

    void reportCloseUrls() {
        reportUrls(adItem.getCloseUrls());
    }

    /**
     * When the ad needs a download, the download URL is opened and, on success, the download-start
     * URLs are reported; otherwise the market URL is opened with no report. Either failure only
     * shows a short toast.
     */
    void openAppOrDownload() {
        String messageOnFailed = null;
        if (adItem.needsDownload()) {
            if (!AppInstallHelper.open(this, adItem.getDownloadUrl(), adItem.getPackageName())) {
                messageOnFailed = "Download app failed";
            } else {
                reportDownloadStarted();
            }
        } else {

            if (!AppInstallHelper.open(this, adItem.getMarketUrl(), adItem.getPackageName())) {
                messageOnFailed = "Open App Market failed";
            }
        }
        if (messageOnFailed != null) {
            Toast.makeText(this, messageOnFailed, Toast.LENGTH_SHORT).show();
        }
    }

    private void reportDownloadStarted() {
        reportUrls(adItem.getDownloadStartUrls());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before addProgressBar and addCloseButton, which scale their sizes by it.
        density = getResources().getDisplayMetrics().density;
        // adItem must be set before addCloseButton, which reads the close delay from it.
        adItem = getAdFromIntent();
        if (adItem == null) {
            //没有传入，直接退出
            AdEventReporter.getInstance().report(parcId, PresentEvent.UNKNOWN);
            finish();
            return;
        }
        adRecord.setStep(18);
        this.parcId = adRecord.getParcId();

        // API 19及以上可用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AdLogger.debug(TAG, "web contents debugging enable");
                // Debugging follows the AdLogger.debug flag; the setting is static and applies to
                // every WebView in the process.
                WebView.setWebContentsDebuggingEnabled(AdLogger.debug);
            } catch (IllegalArgumentException e) {
                AdLogger.error(TAG, "setWebContentsDebuggingEnabled(true) : ", e);
            }
        }
        // 准备全屏容器。
        final FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(containerParams);

        // The order of the adds gives the stacking order: WebView at the bottom, spinner above it,
        // close button on top.
        setupWebView(container);
        addProgressBar(container);
        addCloseButton(container);
        setupCloseDialog();
        //最终设置布局
        setContentView(container, containerParams);
        onReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is null when onCreate finished early.
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Only the back key is handled here. Returning true consumes it, so the ad cannot be left with
     * back once loading is done, unless access was denied.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //加载中或者有异常的情况，不拦截返回事件
        if (keyCode != KeyEvent.KEYCODE_BACK
                || progressBar.getVisibility() == View.VISIBLE
                || accessDenied) {
            return super.onKeyDown(keyCode, event);
        }
        // 广告内容，按下返回键的话，如果可以后退就先后退，否则拦截返回键。
        final String url = webView.getUrl();
        // Going back needs both the subclass's approval for the current URL and existing WebView
        // history; otherwise the key is swallowed.
        if (canGoBackOnUrl(url) && webView.canGoBack()) {
            webView.goBack();
        }
        return true;
    }

    /**
     * 浏览器加载页面相关的回调。
     */
    private class WebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, final String url) {
                // Posting to the view's queue runs onPageLoaded on the UI thread after this
                // callback returns.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageLoaded(url);
                    }
                });
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            AdLogger.debug(TAG, "onReceivedError: " + error);
            // The description is read only on API 23 and above, and accessDenied depends on it
            // containing ERR_ACCESS_DENIED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error.getDescription() != null) {
                String desc = error.getDescription().toString();
                accessDenied = desc.contains("ERR_ACCESS_DENIED");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebActivity.this);
            String message = "SSL Certificate error.";
            // The message names the primary error when it is one of the four known kinds; any
            // other kind keeps the generic text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                default:
                    break;
            }
            message += " The page will not be loaded.";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 证书无效的页面不加载
                    handler.cancel();
                }
            });
            // Both buttons cancel the handler, so a page with a certificate error is never loaded.
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded into the same WebView, and returning true stops the
            // default handling of the link.
            BaseWebActivity.this.webView.loadUrl(url);
            return true;
        }
    }

    /**
     * 浏览器页面相关的回调。
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            // Returning true marks the message as handled and keeps it out of the log; with
            // AdLogger.debug on it returns false, so console output is logged.
            return !AdLogger.debug;
        }
    }

}
