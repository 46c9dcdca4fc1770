/*
 * Tests the playable ad presenter end to end against AdTestSupport's fake host, page and tracking
 * server. Coverage includes which activity launch picks for each ad type, and the full play path:
 * start page, getOrientation, timed setup calls, mediation start and end, end page and close. The
 * tests also cover closing early with or without the confirm dialog, install clicks, SSL errors,
 * the close button's corner and countdown, back-key handling and the dialog's two languages.
 * Timings are driven with idleFor on the paused main looper.
 */
package com.cysarel.presenter;

import static com.cysarel.event.PresentEvent.PRESENT_AD_CLOSED;
import static com.cysarel.event.PresentEvent.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED;
import static com.cysarel.event.PresentEvent.PRESENT_SUCCESSFUL;
import static com.cysarel.event.PresentEvent.PRESENT_VIDEO_FINISHED;
import static com.cysarel.event.PresentEvent.PRESENT_VIDEO_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PlayableADActivityTest extends AdTestSupport {
    static final String START = "http://127.0.0.1/start.html";
    /**
     * start_file_path is set, so the start page loads from a file URL instead of start_url;
     * skip_delay 2 and install_button_delay 3 set the timings checked below, and each "T/" URL
     * reaches the tracking server.
     */
    static final String PLAYABLE = "{'type':'playable','start_url':'" + START + "','start_file_path':'/ads/start.html',"
            + "'end_url':'http://127.0.0.1/end.html','click_url':'T/click','win_url':'T/win','skip_delay':2,"
            + "'install_button_delay':3,'replay_enabled':true,'show_urls':['T/show'],'download_urls':['T/download'],"
            + "'landing_urls':['T/landing'],'end_urls':['T/end']}";

    @Test
    public void launchPicksActivityByAdType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cache("t1", "{'type':'playable'}");
        cache("t2", "{'type':'web_ad'}");
        cache("t3", "{}");
        for (String id : new String[] {"t1", "t2", "t3"}) {
            PlayableADActivity.launch(app, id);
        }
        PlayableADActivity.launch(app, "not cached");
        // Intents come back newest first, so t3 (no type) maps to WebActivity, t2 (web_ad) to
        // WebAdActivity and t1 (playable) to PlayableADActivity.
        Class<?>[] types = {WebActivity.class, WebAdActivity.class, PlayableADActivity.class};
        for (int i = 0; i < types.length; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(types[i].getName(), intent.getComponent().getClassName());
            assertEquals("t" + (3 - i), intent.getStringExtra("extra_parc"));
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The uncached parcId started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void playableAdPlaysThrough() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cache("play", PLAYABLE);
        PlayableADActivity.launch(app, "play");
        // Builds the activity from the very intent that launch produced.
        PlayableADActivity a = controller(PlayableADActivity.class, shadowOf(app).getNextStartedActivity()).get();
        idle();
        WebView w = a.webView;
        assertEquals("file:///ads/start.html", web(w).getLastLoadedUrl());
        // The show request fires on start with replay_num=0 and carries the WebView's own
        // User-Agent string.
        assertEquals("replay_num=0", awaitQuery("/show"));
        assertEquals(w.getSettings().getUserAgentString(), userAgents.get(0));

        pageFinished(w, "file:///ads/start.html");
        assertEquals(View.VISIBLE, w.getVisibility());
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals("getOrientation()", web(w).getLastEvaluatedJavascript());
        // An angle of -90 with LANDSCAPE puts the close button at the top left; the other corners
        // are checked in the orientation test.
        answer(w, "{'orientation':'LANDSCAPE','angle':-90}");
        assertEquals(View.VISIBLE, a.closeButton.getVisibility());
        assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) a.closeButton.getLayoutParams()).gravity);
        // Half a second after the answer, the page receives the OS release, the SDK version and
        // startAd, in that order.
        idleFor(500);
        List<String> urls = web(w).urls;
        assertEquals(Arrays.asList("javascript:setAndroidVersion('" + Build.VERSION.RELEASE + "')",
                "javascript:setSdkVersionNumber('2.4.0')", "javascript:startAd()"), urls.subList(urls.size() - 3, urls.size()));
        // At 3000 ms in total, matching install_button_delay 3, the install button is shown.
        idleFor(2500);
        assertEquals("javascript:showInstallButton()", lastJs(w));

        js(w, "CysaRel", "mediationStart");
        // mediationStart sends the download tracking with the same replay_num.
        assertEquals("replay_num=0", awaitQuery("/download"));
        js(w, "CysaRel", "mediationEnd");
        // mediationEnd first asks the page for its events before anything else happens.
        assertEquals("getEvents()", web(w).getLastEvaluatedJavascript());
        answer(w, "{'events':[{'center':{'x':10,'y':20},'videoTime':1.5}]}");
        assertEquals("http://127.0.0.1/end.html", web(w).getLastLoadedUrl());
        // The event's center 10,20 and videoTime 1.5 become "x,y,t:10.0,20.0,1.5:",
        // percent-encoded as %2C and %3A; the landing request instead carries the fixed value
        // "rigid".
        assertEquals("landing_page=x%2Cy%2Ct%3A10.0%2C20.0%2C1.5%3A&replay_num=0", awaitQuery("/click"));
        assertEquals("landing_page=rigid&replay_num=0", awaitQuery("/landing"));

        // Finishing the end page hides the close button and, since replay_enabled is true, asks
        // the page to show its replay button.
        pageFinished(w, "http://127.0.0.1/end.html");
        assertEquals(View.GONE, a.closeButton.getVisibility());
        assertEquals("javascript:showReplayBtn()", lastJs(w));
        js(w, "CysaRel", "closeWebView");
        assertEquals("landing_page=rigid&replay_num=0", awaitQuery("/end"));
        // Exactly these four events arrive in this order, with nothing reported for the show or
        // click requests.
        assertEquals(Arrays.asList(PRESENT_VIDEO_START, PRESENT_VIDEO_FINISHED, PRESENT_SUCCESSFUL, PRESENT_AD_CLOSED), events);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closingBeforeTheEnd() throws Exception {
        // direct_close skips the dialog: one click reports the close and sends the win request.
        cache("direct", "{'type':'playable','start_url':'" + START + "','direct_close':true,'win_url':'T/win','click_url':'T/click'}");
        PlayableADActivity a = loaded("direct");
        a.closeButton.performClick();
        assertEquals(Arrays.asList(PRESENT_AD_CLOSED), events);
        awaitQuery("/win");
        // The getEvents answer may arrive after closing; text that is not JSON yields -1 for every
        // value.
        answer(a.webView, "not json");
        // Decoded, the landing page is "x,y,t:-1,-1,-1:".
        assertEquals("landing_page=x%2Cy%2Ct%3A-1%2C-1%2C-1%3A&replay_num=0", awaitQuery("/click"));
        assertTrue(a.isFinishing());

        events.clear();
        // Without direct_close, skip_delay 0 still asks before closing and pauses the page's
        // background music through jQuery.
        cache("asks", "{'type':'playable','start_url':'" + START + "','skip_delay':0}");
        a = loaded("asks");
        a.closeButton.performClick();
        assertTrue(a.closeDialog.isShowing());
        assertEquals("javascript:$('#bgMusicPlayer').get(0).pause()", lastJs(a.webView));
        // Continue resumes the music and keeps the ad running.
        click(a.closeDialog, "Continue");
        assertEquals("javascript:$('#bgMusicPlayer').get(0).play()", lastJs(a.webView));
        assertFalse(a.isFinishing());
        idleFor(300);
        a.closeButton.performClick();
        click(a.closeDialog, "Close");
        assertEquals(Arrays.asList(PRESENT_AD_CLOSED), events);
        assertTrue(a.isFinishing());
    }

    @Test
    public void installClickOpensDownloadOrMarket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String ad = "{'type':'playable','start_url':'" + START + "','download_url':'http://127.0.0.1/app.apk',"
                + "'market_url':'market://details?id=com.example.game','download_start_urls':['T/download_start'],"
                + "'close_urls':['T/close'],'needs_download':";
        cache("download", ad + "true}");
        cache("market", ad + "false}");
        // needs_download true sends the click to download_url, fires the download_start and close
        // tracking, and reports the install click.
        js(start(PlayableADActivity.class, "download").webView, "CysaRel", "goInstallApp");
        assertEquals("http://127.0.0.1/app.apk", shadowOf(app).getNextStartedActivity().getDataString());
        awaitQuery("/download_start");
        awaitQuery("/close");
        // The close tracking is sent without a PRESENT_AD_CLOSED event.
        assertEquals(Arrays.asList(PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED), events);

        WebView market = start(PlayableADActivity.class, "market").webView;
        // needs_download false opens market_url, both before and after animatedEndCard.
        js(market, "CysaRel", "goInstallApp");
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        js(market, "CysaRel", "animatedEndCard");
        js(market, "CysaRel", "goInstallApp");
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        // With checkActivities on, starting an unresolvable intent throws
        // ActivityNotFoundException, which the activity turns into a toast.
        shadowOf(app).checkActivities(true);
        js(market, "CysaRel", "goInstallApp");
        assertEquals("Open App Market failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sslErrorDialogNeverLoadsThePage() throws Exception {
        cache("ssl", PLAYABLE);
        WebView w = start(PlayableADActivity.class, "ssl").webView;
        final List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("ad", "ca", (Date) null, null);
        // Expired certificates get their own message in the dialog.
        web(w).getWebViewClient().onReceivedSslError(w, handler, new SslError(SslError.SSL_EXPIRED, certificate));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The certificate has expired. The page will not be loaded.", shadowOf(dialog).getMessage());
        // Either button cancels the error; proceed is never called, so the page never loads.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        web(w).getWebViewClient().onReceivedSslError(w, handler, new SslError(SslError.SSL_UNTRUSTED, certificate));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList("cancel", "cancel"), answers);
    }

    @Test
    public void closeButtonCountsDownAndTakesTheOrientationCorner() throws Exception {
        cache("corner", PLAYABLE);
        PlayableADActivity a = start(PlayableADActivity.class, "corner");
        // Called before the page has loaded, applyOrientation leaves the close button clickable.
        a.applyOrientation("", false);
        assertTrue(a.closeButton.hasOnClickListeners());
        pageFinished(a.webView, "file:///ads/start.html");
        // Once the page is loaded and its orientation answered, the button moves to the top right
        // and stays unclickable until skip_delay 2 has counted down: still not clickable after one
        // second, clickable after two.
        answer(a.webView, "{'orientation':'PORTRAIT'}");
        assertEquals(Gravity.TOP | Gravity.RIGHT, ((FrameLayout.LayoutParams) a.closeButton.getLayoutParams()).gravity);
        assertFalse(a.closeButton.hasOnClickListeners());
        idleFor(1000);
        assertFalse(a.closeButton.hasOnClickListeners());
        idleFor(1000);
        assertTrue(a.closeButton.hasOnClickListeners());

        // Compared with -90 in the play test, angle 90 moves the corner to the bottom right.
        a.orientationAngle = 90;
        a.applyOrientation("LANDSCAPE", false);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((FrameLayout.LayoutParams) a.closeButton.getLayoutParams()).gravity);
        assertEquals(1, a.displayOrientation);
    }

    @Test
    public void backKeyGoesBackOnlyOffTheStartAndEndPages() throws Exception {
        cache("back", PLAYABLE);
        PlayableADActivity a = start(PlayableADActivity.class, "back");
        web(a.webView).setCanGoBack(true);
        // Before the start page finishes, back never calls goBack, even though the WebView can go
        // back.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, web(a.webView).getGoBackInvocations());
        pageFinished(a.webView, "file:///ads/start.html");
        // On the start page the key is consumed without going back.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, web(a.webView).getGoBackInvocations());
        // The shadow records this page URL, so the WebView is off the start and end pages and back
        // now calls goBack.
        a.webView.loadUrl("http://127.0.0.1/more.html");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web(a.webView).getGoBackInvocations());
    }

    @Test
    public void closeDialogSpeaksChineseOrEnglish() {
        CloseDialog english = new CloseDialog(RuntimeEnvironment.getApplication());
        english.show();
        assertEquals(Arrays.asList("Closing Ad?", "Closing ad will lose reward, still close?", "Continue", "Close"), texts(english));
        // Switching the qualifier to zh makes dialogs created afterwards use the Chinese
        // resources.
        RuntimeEnvironment.setQualifiers("zh");
        CloseDialog chinese = new CloseDialog(RuntimeEnvironment.getApplication());
        chinese.show();
        assertEquals(Arrays.asList("关闭广告？", "跳过广告将失去奖励，是否跳过？", "继续播放", "跳过广告"), texts(chinese));
    }

    /** Starts the ad, loads its start page and answers getOrientation(), past the click guard. */
    private PlayableADActivity loaded(String parcId) {
        PlayableADActivity a = start(PlayableADActivity.class, parcId);
        pageFinished(a.webView, START);
        // An empty object answers getOrientation with no orientation or angle.
        answer(a.webView, "{}");
        idleFor(500);
        return a;
    }

    private static void click(Dialog dialog, String text) {
        // Clicks every TextView whose text equals the label, then runs whatever the click posted.
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
            }
        }
        idle();
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
            // Empty TextViews are left out; the rest come in tree order, with title and message
            // before the buttons, as asserted above.
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Walks the tree pre-order and depth-first, adding each view before its children, all into the
     * one list.
     */
    private static List<View> views(View view, List<View> all) {
        all.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), all);
        }
        return all;
    }
}
