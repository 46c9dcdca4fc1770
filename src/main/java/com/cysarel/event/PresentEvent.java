/*
 * Events that AdEventReporter passes, together with the parcId, to the host listener.
 */
package com.cysarel.event;

/**
 * 广告展示过程中报告给宿主应用的事件。
 */
public enum PresentEvent {
    UNKNOWN,
    PRESENT_SUCCESSFUL,
    PRESENT_AD_CLOSED,
    PRESENT_VIDEO_START,
    PRESENT_VIDEO_FINISHED,
    PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED
}
