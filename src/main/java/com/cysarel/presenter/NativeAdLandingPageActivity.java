/*
 * Shows an ad's HTML in a portrait-locked web view, with a thin gray loading bar and a back button
 * drawn over it. onCreate needs both the HTML and a cached ad for the id in the intent, or it
 * finishes at once. It then stacks the web view, the bar and the button in one FrameLayout, so
 * later children draw on top. The bar slides across for three seconds until page JavaScript calls
 * nativeCanPlay, which hides the bar and starts playback on the UI thread. The page's button
 * callback opens or downloads the advertised app, depending on whether the ad needs a download.
 */
package com.cysarel.presenter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.cysarel.ad.AdInfo;
import com.cysarel.ad.AdManager;
import com.cysarel.tracking.AdClickTracker;
import com.cysarel.util.AdLogger;
import com.cysarel.util.AppInstallHelper;
import com.cysarel.util.AssetBitmapLoader;
import com.cysarel.widget.AdWebView;

public class NativeAdLandingPageActivity extends Activity {

    private AdWebView webView;
    private View progressBar;
    /**
     * Stays null when onCreate finishes early, which is why hideProgressBar and onDestroy check it
     * before use.
     */
    private ValueAnimator progressAnimator;
    private AdInfo adInfo;

    private void startProgressAnimation() {
        DisplayMetrics metric = getResources().getDisplayMetrics();
        final int width = metric.widthPixels;
        // Keyframes are 0, 80%, 90% and 95% of the screen width, decelerated, so the bar fills
        // quickly and then creeps toward the right edge without reaching it.
        progressAnimator = ValueAnimator.ofFloat(0, 0.8f * width, 0.9f * width, 0.95f * width);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.setDuration(3000);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Subtracting the width keeps the full-width bar mostly off-screen to the left. At
                // 1080 px wide the translation goes -1080, -216, -108 and finally -54, which
                // leaves 54 px uncovered.
                progressBar.setTranslationX(value - width);
            }
        });
        progressAnimator.start();
    }

    private void addProgressBar(FrameLayout root) {
        progressBar = new View(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The height is 2 dp in pixels, so density 3.0 gives 6 px; the horizontal position comes
        // only from the animated translation.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (metrics.density * 2));
        progressBar.setBackgroundColor(Color.GRAY);
        layoutParams.gravity = Gravity.TOP;
        progressBar.setLayoutParams(layoutParams);
        root.addView(progressBar);
    }

    private void loadWebView(String content, FrameLayout root) {
        webView = new AdWebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.loadContent(content);
        // The bridge is an inner class, so its callbacks reach this activity's webView and adInfo.
        webView.setJsBridge(new NativeAdJsBridge());
        root.addView(webView);
    }

    private void hideProgressBar() {
        // Cancelling stops further updates from moving a hidden bar. progressBar must already
        // exist; callers get here through a post to the UI thread, which runs only after onCreate
        // has built the layout.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        progressBar.setVisibility(View.GONE);
    }

    private void addBackButton(FrameLayout root) {
        ImageView backImg = new ImageView(this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        // Size and margins scale with the screen width: at 1080 px the button is 75 px square, 43
        // px from the left and 64 px from the top.
        final int size = (int) (0.07f * width);
        LayoutParams lp = new LayoutParams(size, size);
        lp.leftMargin = (int) (0.04f * width);
        lp.topMargin = (int) (0.06f * width);
        backImg.setLayoutParams(lp);
        backImg.setScaleType(ScaleType.CENTER_CROP);

        Bitmap bitmap = AssetBitmapLoader.load(this, "native_landing_page_back_img.png");
        // Falls back to the platform close icon when the asset image can't be loaded.
        if (bitmap == null) {
            backImg.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        } else {
            backImg.setImageBitmap(bitmap);
        }
        backImg.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(backImg);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set fixed orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        String content = getIntent().getStringExtra("content_html");
        // "extra_parc" is the same key that PlayableADActivity.launch uses for the ad id.
        String parc = getIntent().getStringExtra("extra_parc");
        adInfo = AdManager.getInstance().getAd(parc);

        // Finishing here leaves webView, progressBar and progressAnimator null, and onDestroy's
        // null checks allow for that.
        if (TextUtils.isEmpty(content) || adInfo == null) {
            Log.w("NativeLandingPage", "ad invalid.");
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The order of adding sets the drawing order: the web view sits at the bottom and the back
        // button on top.
        loadWebView(content, root);
        addProgressBar(root);
        addBackButton(root);

        setContentView(root);
        // Started after setContentView, so the bar animates once the layout is on screen.
        startProgressAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the animator and releases the web view so that neither outlives the activity.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * JavaScript calls these methods on a background thread rather than the UI thread, so view
     * work is posted to webView.
     */
    private class NativeAdJsBridge {
        @JavascriptInterface
        public void nativeCanPlay() {
            webView.post(new Runnable() {
                public void run() {
                    hideProgressBar();
                    webView.play();
                }
            });
        }

        @JavascriptInterface
        public void nativeLoadFail() {
            // Only logs; the bar keeps animating and stays visible.
            AdLogger.log("nativeLoadFail: ");
        }

        @JavascriptInterface
        public void nativeButtonClick() {
            //click event
            if (adInfo.needsDownload()) {
                // For download ads the click URL goes through AppInstallHelper, and tracking URLs
                // are reported only when that call succeeds; a failure shows a toast instead.
                if (AppInstallHelper.open(NativeAdLandingPageActivity.this, adInfo.getClickUrl(), adInfo.getPackageName())) {
                    //start app succ, click event.
                    AdClickTracker.report(NativeAdLandingPageActivity.this, adInfo.getTrackingUrls(), null);
                } else {
                    Toast.makeText(NativeAdLandingPageActivity.this, "Download app failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Other ads open the installed app or else the market URL, and no click is tracked on
                // this path.
                if (!AppInstallHelper.open(NativeAdLandingPageActivity.this, adInfo.getMarketUrl(), adInfo.getPackageName())) {
                    Toast.makeText(NativeAdLandingPageActivity.this, "Open App Market failed", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
