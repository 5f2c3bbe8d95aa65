/*
 * Unit tests for the values and defaults that DownloadRequest.Builder puts in a request, for the
 * APK patch check, and for the JsonUtils helpers that read, copy and merge JSONObject values.
 */
package com.ss.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ss.android.download.api.model.DownloadModel;
import com.ss.android.download.request.DownloadRequest;
import com.ss.android.util.json.JsonUtils;

import org.json.JSONObject;
import org.junit.Test;

public class DownloadTest {

    @Test
    public void builderMakesTheRequest() {
        DownloadModel model = new DownloadRequest.Builder()
                .setDownloadUrl("http://127.0.0.1/game.apk")
                .setName("game")
                .setMaxRetry(3)
                .setMimeType("application/vnd.android.package-archive")
                .build();
        assertEquals("http://127.0.0.1/game.apk", model.getDownloadUrl());
        assertEquals("game", model.getName());
        assertEquals(3, model.getMaxRetry());
        // Retry count, thread count and auto-install were never set, so 1, 2 and true are the
        // builder's defaults.
        assertEquals(1, model.getRetryCount());
        assertEquals(2, model.getThreadCount());
        assertTrue(model.isAutoInstall());

        // updateMimeType changes this model and returns it, so the call can be chained.
        assertSame(model, model.updateMimeType("application/ttpatch"));
        assertEquals("application/ttpatch", model.getMimeType());
    }

    @Test
    public void apkPatchFollowsTheMimeTypeAndTheSetting() throws Exception {
        DownloadRequest patch = new DownloadRequest.Builder().setMimeType("application/ttpatch").setFileDir("/sdcard/d").build();
        assertTrue(patch.isApkPatch());
        assertFalse(new DownloadRequest.Builder().setMimeType("application/zip").build().isApkPatch());
        // Even a ttpatch MIME type is not a patch when the setting apk_update_handler_enable is 0.
        assertFalse(JsonUtils.isApkPatch(com.ss.android.socialbase.downloader.settings.DownloadSettings.obtain(
                new JSONObject().put("apk_update_handler_enable", 0)), "application/ttpatch"));
    }

    @Test
    public void jsonUtilsRules() throws Exception {
        assertEquals(12L, JsonUtils.getLong(new JSONObject().put("n", "12"), "n"));
        // A string is parsed only when it is a whole number; 12.5 and a null object both give 0.
        assertEquals(0L, JsonUtils.getLong(new JSONObject().put("n", "12.5"), "n"));
        assertEquals(0L, JsonUtils.getLong(null, "n"));
        assertEquals("b", JsonUtils.firstNonEmpty(null, "", "b", "c"));
        assertEquals("", JsonUtils.firstNonEmpty(null, ""));

        JSONObject origin = new JSONObject().put("a", 1).put("o", new JSONObject());
        JSONObject copy = JsonUtils.copy(origin);
        assertEquals(1, copy.getInt("a"));
        // copy is shallow: the nested object is the same instance in both.
        assertSame(origin.get("o"), copy.get("o"));
        assertNull(JsonUtils.copyInto(origin, null));
        // The first object's value wins, so a is 2 in the result; with a null second argument the
        // result is null.
        assertEquals(2, JsonUtils.copyInto(new JSONObject().put("a", 2), new JSONObject().put("a", 1)).getInt("a"));

        // Later objects override earlier ones and null ones are skipped, so a ends as 2 and b as
        // 3.
        JSONObject merged = JsonUtils.merge(new JSONObject().put("a", 1), null, new JSONObject().put("a", 2).put("b", 3));
        assertEquals(2, merged.getInt("a"));
        assertEquals(3, merged.getInt("b"));
    }
}
