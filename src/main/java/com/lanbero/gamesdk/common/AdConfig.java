/*
 * Downloads the ad config from the URL given at construction into the app's cache directory and
 * parses it into a map from placement id to AdData. requestAdConfig returns at once. The map stays
 * null until a download completes, and a failed parse also leaves it null.
 */
package com.lanbero.gamesdk.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanbero.gamesdk.common.beans.AdData;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Map;

/**
 * The ad config from the game's server: a JSON object of AdData keyed by placement id.
 */
public class AdConfig {
    private final String url;
    private Map<String, AdData> adDataMap = null;

    public AdConfig(String url) {
        this.url = url;
    }

    public Map<String, AdData> getAdDataMap() {
        return adDataMap;
    }

    public void requestAdConfig(Runnable callback) {
        String dir = AppSDK.getInstance().getActContext().getCacheDir().getAbsolutePath() + "/";
        // ShareConfig.Listener logs download errors; onComplete arrives on the main thread after
        // the file is fully written.
        Utils.downloadFile(url, dir, "ad_config.json", null, new ShareConfig.Listener() {
            @Override
            public void onComplete(File file) {
                try (Reader reader = new FileReader(file)) {
                    adDataMap = new Gson().fromJson(reader, new TypeToken<Map<String, AdData>>() {}.getType());
                } catch (Exception e) {
                    Log.e("AdConfig", "广告配置解析失败: " + e.getMessage());
                }
                // The callback runs even when parsing failed, so callers must check the map for
                // null; a failed download reaches only onError, and the callback does not run.
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }
}
