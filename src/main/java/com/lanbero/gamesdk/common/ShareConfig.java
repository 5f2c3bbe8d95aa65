/*
 * Downloads the share data into the download folder of the app's external files and parses it into
 * a list of entry maps for each share type. It then starts a download for each image URL the
 * entries carry. Each image is saved under the MD5 of its URL. When it arrives, its local path is
 * written back into the entry, so entries from getShareInfo gain these paths only as their
 * downloads finish. The two installed flags are written by other modules; QQActionResponse sets
 * isQQInstalled at game init.
 */
package com.lanbero.gamesdk.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.listener.OnDownloadListener;
import com.lanbero.gamesdk.common.utils.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;

/**
 * The share data from the game's server: for each share type a list of entries, whose images are
 * downloaded and stored under shareImageUrlLocal, thumbnailUrlLocal and previewUrlLocal.
 */
public class ShareConfig {
    private static final String[] IMAGE_KEYS = {"shareImageUrl", "thumbnailUrl", "previewUrl"};

    private final String url;
    /**
     * Null until a download parses; getShareInfo then returns null, as it does for a type name not
     * in the data.
     */
    private Map<String, ArrayList<Map<String, Object>>> shareData = null;
    public boolean isWeChatInstalled = false;
    public boolean isQQInstalled = false;

    public ShareConfig(String url) {
        this.url = url;
    }

    public ArrayList<Map<String, Object>> getShareInfo(String shareTypeNameEn) {
        return shareData == null ? null : shareData.get(shareTypeNameEn);
    }

    public void requestShareData(Runnable callback) {
        String dir = AppSDK.getInstance().getActContext().getExternalFilesDir(null).getAbsolutePath() + "/download/";
        Utils.downloadFile(url, dir, "share_data.json", null, new Listener() {
            @Override
            public void onComplete(File file) {
                try (Reader reader = new FileReader(file)) {
                    shareData = new Gson().fromJson(reader, new TypeToken<Map<String, ArrayList<Map<String, Object>>>>() {}.getType());
                } catch (Exception e) {
                    Log.e("ShareConfig", "分享数据解析失败: " + e.getMessage());
                    // Unlike AdConfig, a parse failure returns before any image download, and the
                    // callback never runs.
                    return;
                }
                for (ArrayList<Map<String, Object>> list : shareData.values()) {
                    for (Map<String, Object> entry : list) {
                        downloadImages(entry, dir);
                    }
                }
                // The callback runs once the image downloads have started, not when they finish,
                // so the Local keys may still be missing.
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    private void downloadImages(Map<String, Object> entry, String dir) {
        for (String key : IMAGE_KEYS) {
            // A null entry, a missing key or a non-string value gets no download.
            Object imageUrl = entry == null ? null : entry.get(key);
            if (imageUrl instanceof String) {
                // The MD5 name is the same for the same URL, so entries sharing an image URL share
                // one file, and the name never carries the URL's slashes or query characters.
                String fileName = Utils.stringToMd5((String) imageUrl);
                Utils.downloadFile((String) imageUrl, dir, fileName, null, new Listener() {
                    @Override
                    public void onComplete(File file) {
                        // Runs on the main thread, writing into the same map that getShareInfo
                        // hands out; for example, shareImageUrl gives shareImageUrlLocal set to
                        // dir plus the MD5 name.
                        entry.put(key + "Local", dir + fileName);
                    }
                });
            }
        }
    }

    /** A download listener that only logs failures. */
    abstract static class Listener implements OnDownloadListener {
        @Override
        public void onStart(File file) {
        }

        @Override
        public void onProgress(File file, int progress) {
        }

        @Override
        public void onError(File file, Exception e) {
            // Failures are only logged: the entry keeps no Local key, or the share data stays
            // null.
            Log.e("ShareConfig", "下载失败: " + file + " " + e.getMessage());
        }

        @Override
        public void onEnd(File file) {
        }
    }
}
