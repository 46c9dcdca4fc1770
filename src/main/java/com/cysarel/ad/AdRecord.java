/*
 * Ties a cached ad to its parcId and a progress step that markFailed writes into its error log;
 * records can only be created inside this package.
 */
package com.cysarel.ad;

import com.cysarel.util.AdLogger;

/**
 * 一条缓存的广告。
 */
public class AdRecord {
    private final String parcId;
    private final AdInfo adInfo;
    private int step;

    AdRecord(String parcId, AdInfo adInfo) {
        this.parcId = parcId;
        this.adInfo = adInfo;
    }

    public String getParcId() {
        return parcId;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * 记录展示失败，record可为null（没有缓存）。
     */
    public static void markFailed(AdRecord record, int code) {
        // A null record logs "null" and step 0, e.g. "present failed: null step 0 code 3".
        AdLogger.error("AdRecord", "present failed: " + (record == null ? null : record.parcId)
                + " step " + (record == null ? 0 : record.step) + " code " + code);
    }
}
