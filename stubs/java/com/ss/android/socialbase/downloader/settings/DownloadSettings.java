// Stand-in for the download library (not served by any registry): download settings read from JSON.
package com.ss.android.socialbase.downloader.settings;

import org.json.JSONObject;

public class DownloadSettings {
    private final JSONObject settings;

    private DownloadSettings(JSONObject settings) {
        this.settings = settings;
    }

    /** Settings read from the JSON; null gives settings with no values. */
    public static DownloadSettings obtain(JSONObject settings) {
        return new DownloadSettings(settings != null ? settings : new JSONObject());
    }

    public int optInt(String key, int defaultValue) {
        return settings.optInt(key, defaultValue);
    }
}
