/*
 * Drives WebActivity over two cached ads that differ only in direct_close, checking the WebView,
 * the JavaScript install callbacks, the tracking requests and the ordered list of reported events.
 * The first run shows that an install callback downloads while the game package is absent and
 * launches the game once a launcher activity exists. The second run shows that with direct_close
 * true, closing yields only the start and close events.
 */
package com.cysarel.presenter;

import static com.cysarel.event.PresentEvent.PRESENT_AD_CLOSED;
import static com.cysarel.event.PresentEvent.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED;
import static com.cysarel.event.PresentEvent.PRESENT_SUCCESSFUL;
import static com.cysarel.event.PresentEvent.PRESENT_VIDEO_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

public class WebActivityTest extends AdTestSupport {
    /**
     * Ends before the value of direct_close; callers append "false}" or "true}" to finish the JSON
     * object.
     */
    static final String AD = "{'start_url':'http://127.0.0.1/page.html','start_file_path':'/ads/page.html',"
            + "'download_url':'http://127.0.0.1/game.apk','package_name':'com.example.game','needs_download':true,"
            + "'show_urls':['T/show'],'close_urls':['T/close'],'end_urls':['T/end'],'direct_close':";

    @Test
    public void webPageInstallsAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cache("web", AD + "false}");
        WebActivity a = start(WebActivity.class, "web");
        // The cached start_file_path is loaded as a file URL, not start_url.
        assertEquals("file:///ads/page.html", web(a.webView).getLastLoadedUrl());
        awaitQuery("/show");
        pageFinished(a.webView, "file:///ads/page.html");

        js(a.webView, "GALROVELAds", "onInstallSelected");
        assertEquals("http://127.0.0.1/game.apk", shadowOf(app).getNextStartedActivity().getDataString());
        awaitQuery("/close");
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Registering an activity with a MAIN/LAUNCHER filter makes the package launchable, so the
        // second callback opens the game instead of the download URL.
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
        js(a.webView, "GALROVELAds", "onInstallSelected");
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());

        idleFor(500);
        a.closeButton.performClick();
        assertEquals("landing_page=&replay_num=0", awaitQuery("/end"));
        // Each install callback reports its own click event, and PRESENT_SUCCESSFUL comes after
        // both of them and before the close.
        assertEquals(Arrays.asList(PRESENT_VIDEO_START, PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED,
                PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED, PRESENT_SUCCESSFUL, PRESENT_AD_CLOSED), events);
        assertTrue(a.isFinishing());

        events.clear();
        cache("direct", AD + "true}");
        a = start(WebActivity.class, "direct");
        pageFinished(a.webView, "file:///ads/page.html");
        idleFor(500);
        a.closeButton.performClick();
        assertEquals(Arrays.asList(PRESENT_VIDEO_START, PRESENT_AD_CLOSED), events);
    }
}
