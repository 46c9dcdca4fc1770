/*
 * Reads one ad's fields from its JSON object on every getter call, using org.json's lenient opt
 * accessors, so a missing or mistyped key gives a default (an empty string, 0, false or an empty
 * list) instead of an exception. Nothing is parsed or checked when the object is built. The list
 * getters share one helper, getClickUrl(String) adds a parameter to the raw click URL, and the
 * type checks tell the presenters which kind of ad this is.
 */
package com.cysarel.ad;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条广告，读自宿主应用缓存的JSON（键名见README）。
 */
public class AdInfo {
    private final JSONObject json;

    public AdInfo(JSONObject json) {
        this.json = json;
    }

    /**
     * Builds a new list on each call, in array order; a missing key or a non-array value leaves
     * array null, so the loop ends at once and the list is empty.
     */
    private List<String> urls(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public String getStartUrl() {
        return json.optString("start_url");
    }

    public String getStartFilePath() {
        return json.optString("start_file_path");
    }

    public String getEndUrl() {
        return json.optString("end_url");
    }

    public String getEndFilePath() {
        return json.optString("end_file_path");
    }

    public String getWinUrl() {
        return json.optString("win_url");
    }

    public String getPackageName() {
        return json.optString("package_name");
    }

    public String getDownloadUrl() {
        return json.optString("download_url");
    }

    public String getMarketUrl() {
        return json.optString("market_url");
    }

    public String getClickUrl() {
        return json.optString("click_url");
    }

    /**
     * 点击URL，带上landing_page参数。
     */
    public String getClickUrl(String landingPage) {
        String clickUrl = getClickUrl();
        // A missing click URL comes back as the empty string, unchanged, so no parameter is added
        // to an empty URL.
        if (TextUtils.isEmpty(clickUrl)) {
            return clickUrl;
        }
        return Uri.parse(clickUrl).buildUpon().appendQueryParameter("landing_page", landingPage).toString();
    }

    public List<String> getShowUrls() {
        return urls("show_urls");
    }

    public List<String> getStartUrls() {
        return urls("start_urls");
    }

    public List<String> getEndUrls() {
        return urls("end_urls");
    }

    public List<String> getLandingUrls() {
        return urls("landing_urls");
    }

    public List<String> getDownloadUrls() {
        return urls("download_urls");
    }

    public List<String> getDownloadStartUrls() {
        return urls("download_start_urls");
    }

    public List<String> getInstallUrls() {
        return urls("install_urls");
    }

    public List<String> getPlayUrls() {
        return urls("play_urls");
    }

    public List<String> getCloseUrls() {
        return urls("close_urls");
    }

    public List<String> getTrackingUrls() {
        return urls("tracking_urls");
    }

    public int getCloseDelay() {
        return json.optInt("close_delay");
    }

    public boolean hasCustomCloseDelay() {
        // Checks only that the key is present, so a key holding 0 still counts as custom.
        return json.has("custom_close_delay");
    }

    public int getCustomCloseDelay() {
        return json.optInt("custom_close_delay");
    }

    /**
     * 小于0表示不可跳过。
     */
    public int getSkipDelay() {
        // A missing key yields -1.
        return json.optInt("skip_delay", -1);
    }

    public int getInstallButtonDelay() {
        return json.optInt("install_button_delay");
    }

    public boolean isDirectClose() {
        return json.optBoolean("direct_close");
    }

    public boolean isReplayEnabled() {
        return json.optBoolean("replay_enabled");
    }

    /**
     * type为"playable"或"web_ad"，其他为普通网页广告。
     */
    public boolean isPlayable() {
        // Both checks match exactly and are case-sensitive; a missing or other type makes
        // isPlayable and isWebAd both false.
        return "playable".equals(json.optString("type"));
    }

    public boolean isWebAd() {
        return "web_ad".equals(json.optString("type"));
    }

    public boolean needsDownload() {
        return json.optBoolean("needs_download");
    }
}
