package com.lanbero.gamesdk.common.network.listener;

import java.io.File;

/**
 * Events of one download, given on the main thread.
 */
public interface OnDownloadListener {
    void onStart(File file);

    void onProgress(File file, int progress);

    void onComplete(File file);

    void onError(File file, Exception e);

    void onEnd(File file);
}
