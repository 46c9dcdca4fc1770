/*
 * Drives the native landing page through its "CysaRelNative" bridge. The HTML from the
 * "content_html" extra is loaded, and nativeCanPlay hides the second child of the content root and
 * calls play(). nativeButtonClick opens the click URL when a download is needed. Otherwise it
 * opens the market URL or, once the package is installed, the package itself. Empty HTML or an
 * uncached ad makes the activity finish at once.
 */
package com.cysarel.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NativeAdLandingPageActivityTest extends AdTestSupport {

    @Test
    public void landingPageShowsPlaysAndClicksThrough() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Left unclosed so that the two ads differ only in needs_download and package_name.
        String ad = "{'click_url':'http://127.0.0.1/click','market_url':'market://details?id=com.example.game',"
                + "'tracking_urls':['T/track'],'needs_download':";
        cache("native", ad + "true}");
        cache("native market", ad + "false,'package_name':'com.example.game'}");
        // Child 0 of the content root's first view is the WebView, and child 1 is the view that
        // nativeCanPlay hides.
        ViewGroup root = (ViewGroup) ((ViewGroup) landing("native", "<p>ad</p>").findViewById(android.R.id.content)).getChildAt(0);
        WebView w = (WebView) root.getChildAt(0);
        assertEquals("<p>ad</p>", web(w).getLastLoadDataWithBaseURL().data);
        js(w, "CysaRelNative", "nativeCanPlay");
        assertEquals(View.GONE, root.getChildAt(1).getVisibility());
        assertEquals("javascript:play()", lastJs(w));
        js(w, "CysaRelNative", "nativeButtonClick");
        assertEquals("http://127.0.0.1/click", shadowOf(app).getNextStartedActivity().getDataString());
        // A null query shows that the tracking URL was requested with no parameters added.
        assertNull(awaitQuery("/track"));

        root = (ViewGroup) ((ViewGroup) landing("native market", "<p>ad</p>").findViewById(android.R.id.content)).getChildAt(0);
        js((WebView) root.getChildAt(0), "CysaRelNative", "nativeButtonClick");
        // The package is not installed yet, so the market URL is opened.
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.game";
        game.activityInfo.name = "com.example.game.Main";
        // Registering a launcher activity makes getLaunchIntentForPackage return an intent, so the
        // next click starts the game instead of the market.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game"), game);
        js((WebView) root.getChildAt(0), "CysaRelNative", "nativeButtonClick");
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        assertTrue(landing("native", "").isFinishing());
        assertTrue(landing("not cached", "<p>ad</p>").isFinishing());
    }

    private static NativeAdLandingPageActivity landing(String parcId, String html) {
        return controller(NativeAdLandingPageActivity.class,
                intent(NativeAdLandingPageActivity.class, parcId).putExtra("content_html", html)).get();
    }
}
