/*
 * Static helpers for JSONObject used by the download code: lenient long parsing, choosing the
 * first non-empty string, shallow key copying and merging, and the APK-patch check that
 * DownloadRequest.isApkPatch calls. The merge path uses the copy path, so both share its rules for
 * nulls and failures.
 */
package com.ss.android.util.json;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.settings.DownloadSettings;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    public static long getLong(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return 0L;
        }
        // optString gives a string even for a missing key, and any unparsable text falls to 0:
        // "42" gives 42, while "" or "1.5" gives 0L.
        String val = jsonObject.optString(key);
        long result = 0L;
        try {
            result = Long.valueOf(val);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public static String firstNonEmpty(String... args) {
        for (String arg : args) {
            if (!TextUtils.isEmpty(arg)) {
                return arg;
            }
        }
        // When every argument is null or empty, an empty string comes back instead of null.
        return "";
    }

    @NonNull
    public static JSONObject copy(JSONObject origin) {
        return copyInto(origin, new JSONObject());
    }

    /**
     * This copy is shallow and overwrites keys already in the target; if either argument is null,
     * the target is returned unchanged.
     */
    public static JSONObject copyInto(JSONObject origin, JSONObject object) {
        if (origin == null || object == null) {
            return object;
        }

        try {
            for (Iterator<String> iterator = origin.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                object.put(key, origin.get(key));
            }
        } catch (JSONException e) {
            // Keys copied before the failure stay in the target, so a partly filled object can be
            // returned.
            e.printStackTrace();
        }

        return object;
    }

    @NonNull
    public static JSONObject merge(JSONObject... origins) {
        JSONObject object = new JSONObject();
        if (origins == null || origins.length == 0) {
            return object;
        }

        // Null entries are skipped, and later objects win on duplicate keys: merging {a:1} then
        // {a:2} gives {a:2}.
        for (JSONObject origin : origins) {
            if (origin != null) {
                copyInto(origin, object);
            }
        }

        return object;
    }

    public static boolean isApkPatch(DownloadSettings downloadSettings, String mimeType) {
        if (downloadSettings == null) {
            return false;
        }

        boolean enableApkPatch =
                downloadSettings.optInt("apk_update_handler_enable", 1) == 1;

        if (!enableApkPatch) {
            return false;
        }

        return "application/ttpatch".equals(mimeType);
    }
}
