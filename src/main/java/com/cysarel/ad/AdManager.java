/*
 * Shared store of the latest ad record per parcId, written by the host app and read by the
 * presenters; access to the map is synchronized on the single instance.
 */
package com.cysarel.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * 按parcId缓存的广告。
 */
public class AdManager {
    private static final AdManager instance = new AdManager();
    private final Map<String, AdRecord> records = new HashMap<>();

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * 宿主应用缓存一条广告。
     */
    public synchronized void cache(String parcId, AdInfo adInfo) {
        // Caching under an existing parcId replaces the record, so its step starts again at 0.
        records.put(parcId, new AdRecord(parcId, adInfo));
    }

    public synchronized AdRecord getRecord(String parcId) {
        return records.get(parcId);
    }

    public AdInfo getAd(String parcId) {
        AdRecord record = getRecord(parcId);
        return record == null ? null : record.getAdInfo();
    }
}
