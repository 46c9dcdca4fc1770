/*
 * Forwards presentation events for a parcId from one shared instance to the host app's listener,
 * logging each event at debug level before forwarding it.
 */
package com.cysarel;

import com.cysarel.event.PresentEvent;
import com.cysarel.util.AdLogger;

/**
 * 把展示事件交给宿主应用设置的监听器。
 */
public class AdEventReporter {
    private static final AdEventReporter instance = new AdEventReporter();
    /**
     * Holds at most one listener; a later setListener replaces it, and while it is null events are
     * only logged.
     */
    private Listener listener;

    public interface Listener {
        void onEvent(String parcId, PresentEvent event);
    }

    public static AdEventReporter getInstance() {
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void report(String parcId, PresentEvent event) {
        AdLogger.debug("AdEventReporter", parcId + ": " + event);
        if (listener != null) {
            listener.onEvent(parcId, event);
        }
    }
}
