/*
 * Checks that a web ad loads its start URL and reports its start, install and close events once
 * each. Also checks that all three BaseWebActivity types finish, with UNKNOWN as their first
 * event, when started with a key that was never cached.
 */
package com.cysarel.presenter;

import static com.cysarel.event.PresentEvent.PRESENT_AD_CLOSED;
import static com.cysarel.event.PresentEvent.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED;
import static com.cysarel.event.PresentEvent.PRESENT_VIDEO_START;
import static com.cysarel.event.PresentEvent.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class WebAdActivityTest extends AdTestSupport {

    @Test
    public void webAdLoadsAndClosesOnce() throws Exception {
        cache("webad", "{'type':'web_ad','start_url':'http://127.0.0.1/ad.html'}");
        ActivityController<WebAdActivity> controller = controller(WebAdActivity.class, intent(WebAdActivity.class, "webad"));
        WebAdActivity a = controller.get();
        assertEquals("http://127.0.0.1/ad.html", web(a.webView).getLastLoadedUrl());
        pageFinished(a.webView, "http://127.0.0.1/ad.html");
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        js(a.webView, "GALROVELAds", "onInstallSelected");
        js(a.webView, "GALROVELAds", "onCloseSelected");
        assertTrue(a.isFinishing());
        // Tearing down after the JavaScript close shows that destroy adds no second
        // PRESENT_AD_CLOSED to the list asserted below.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(PRESENT_VIDEO_START, PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED, PRESENT_AD_CLOSED), events);
    }

    @Test
    public void adNotCachedReportsUnknownAndFinishes() {
        for (Class<? extends BaseWebActivity> type : Arrays.asList(WebAdActivity.class, PlayableADActivity.class, WebActivity.class)) {
            // The event list is shared across iterations, so clearing it lets index 0 be the first
            // event of the current type.
            events.clear();
            // Nothing is ever cached under "never cached", so each type must fail to find its ad.
            ActivityController<? extends BaseWebActivity> controller = controller(type, intent(type, "never cached"));
            assertTrue(controller.get().isFinishing());
            assertEquals(UNKNOWN, events.get(0));
            controller.pause().stop().destroy();
        }
    }
}
