// Stand-in for the download library (not served by any registry): what a download request tells.
package com.ss.android.download.api.model;

import com.ss.android.download.api.callback.DownloadEventListener;
import com.ss.android.download.api.callback.DownloadHandler;
import com.ss.android.socialbase.downloader.task.TaskInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface DownloadModel {
    int getPriority();

    DownloadHandler getHandler();

    boolean isResumable();

    TaskInfo getTaskInfo();

    boolean isApkPatch();

    int getThreadCount();

    int getRetryCount();

    String getFileName();

    String getSavePath();

    boolean isAutoInstall();

    boolean isEnableNotify();

    boolean isSendEvents();

    DownloadModel updateMimeType(String mimeType);

    String getDownloadUrl();

    List<String> getMirrorUrls();

    String getUserAgent();

    long getDownloadedSize();

    String getChannel();

    long getLastModified();

    long getTotalSize();

    String getReferer();

    String getFileDir();

    Map<String, String> getHeaders();

    boolean isCheckDisk();

    boolean isResumeSupported();

    boolean isForceDownload();

    String getMimeType();

    String getFileSuffix();

    JSONObject getParams();

    boolean isForceRedownload();

    int getMaxRetry();

    String getEventTag();

    boolean isAllowPartial();

    String getName();

    String getBackupUrl();

    String getDescription();

    DownloadEventListener getEventListener();

    List<String> getBackupUrls();

    JSONObject getExtra();
}
