/*
 * Base for the Robolectric presenter tests. The first @Before starts a local HTTP server on a free
 * port that records each request's URI and User-Agent. Every @Before clears those records and
 * points AdEventReporter at this test's events list. Helpers cache ads that point at that server
 * and start activities. Other helpers drive the shadowed WebView's client, bridge and JavaScript
 * callbacks, then drain the paused main looper so posted work runs. awaitQuery polls because
 * AdClickTracker sends from background threads.
 */
package com.cysarel.presenter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.cysarel.AdEventReporter;
import com.cysarel.ad.AdInfo;
import com.cysarel.ad.AdManager;
import com.cysarel.event.PresentEvent;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host app (caches ads, hears events), the web engine (page loads, bridge calls,
 * JavaScript answers) and the tracking server on 127.0.0.1 for the presenter tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdTestSupport.RecordingWebView.class)
public abstract class AdTestSupport {
    static HttpServer server;
    /**
     * Filled on the server's handler thread and read on the test thread, so both lists are only
     * touched inside synchronized (requests); entry i of userAgents belongs to request i.
     */
    static final List<URI> requests = new ArrayList<>();
    static final List<String> userAgents = new ArrayList<>();
    /**
     * A fresh list for each test instance, which is why hostApp registers the listener again every
     * time.
     */
    final List<PresentEvent> events = new ArrayList<>();

    /**
     * Keeps every URL that a WebView loads; a "javascript:" call runs in the page, as in a real
     * WebView, and leaves the page's URL as it was.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            if (!url.startsWith("javascript:")) {
                super.loadUrl(url);
            }
        }
    }

    @Before
    public void hostApp() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                synchronized (requests) {
                    requests.add(exchange.getRequestURI());
                    userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                }
                // Status 204 with length -1 sends no body, and close ends the exchange so the
                // tracker's getResponseCode returns.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            });
            server.start();
        }
        synchronized (requests) {
            requests.clear();
            userAgents.clear();
        }
        // The reporter is a singleton, so without this it would keep feeding the previous test's
        // list.
        AdEventReporter.getInstance().setListener((parcId, event) -> events.add(event));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        server = null;
    }

    /** Caches the ad whose JSON has "T/" for the tracking server's address. */
    static void cache(String parcId, String json) throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AdManager.getInstance().cache(parcId, new AdInfo(new JSONObject(json.replace("T/", base))));
    }

    /** The raw query of the first tracking request to path, waiting up to five seconds. */
    static String awaitQuery(String path) throws Exception {
        // 100 polls of 50 ms give about five seconds, and the lock is released during each sleep
        // so the server can add requests; a request without a query returns null.
        for (int i = 0; i < 100; i++) {
            synchronized (requests) {
                for (URI uri : requests) {
                    if (uri.getPath().equals(path)) {
                        return uri.getRawQuery();
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no request to " + path + " in " + requests);
        return null;
    }

    static Intent intent(Class<? extends Activity> type, String parcId) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("extra_parc", parcId);
    }

    static <T extends Activity> T start(Class<T> type, String parcId) {
        return controller(type, intent(type, parcId)).get();
    }

    static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so the activity's views and WebView exist when it
        // returns.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String lastJs(WebView webView) {
        List<String> urls = web(webView).urls;
        return urls.get(urls.size() - 1);
    }

    static RecordingWebView web(WebView webView) {
        return Shadow.extract(webView);
    }

    static void pageFinished(WebView webView, String url) {
        // Calls the activity's own WebViewClient directly, since Robolectric loads no real page,
        // then runs whatever the callback posted.
        web(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    static void answer(WebView webView, String value) {
        // Answers only the most recent evaluateJavascript call; earlier callbacks stay unanswered.
        web(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    /** Calls the page bridge's method as the page's JavaScript would. */
    static void js(WebView webView, String name, String method) throws Exception {
        Object bridge = web(webView).getJavascriptInterface(name);
        // getMethod finds only public no-argument methods, and setAccessible lets reflection call
        // them on a non-public bridge class; the call runs on the test thread.
        Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(bridge);
        idle();
    }

    static void idle() {
        // Runs tasks that are already due without moving the clock; idleFor advances the fake
        // clock so delayed tasks such as countdowns fire.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
