/*
 * Carries the parameters of one download as a DownloadModel that the downloader reads through
 * getters. Instances come from the nested Builder, whose setters write straight into a single
 * DownloadRequest that build() then returns. The class also has a few chaining setters that can
 * change a request after it is built. isApkPatch is the only derived value: it wraps params in
 * DownloadSettings and passes that, with the MIME type, to JsonUtils.isApkPatch. Any field nobody
 * sets keeps its declared default.
 */
package com.ss.android.download.request;

import com.ss.android.download.api.callback.DownloadEventListener;
import com.ss.android.download.api.callback.DownloadHandler;
import com.ss.android.download.api.model.DownloadModel;
import com.ss.android.util.json.JsonUtils;
import com.ss.android.socialbase.downloader.settings.DownloadSettings;
import com.ss.android.socialbase.downloader.task.TaskInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Many fields, such as params, headers, threadCount, fileName, savePath, autoInstall and handler,
 * are written by no setter in this class or its Builder, so they hold their declared defaults
 * unless other code assigns the protected fields.
 */
public class DownloadRequest implements DownloadModel {

    /**
     * Fields with explicit initializers start out as true here and below, except threadCount,
     * which starts at 2, and retryCount, which starts at 1. Every other field takes the Java
     * default of false, 0 or null; for example, maxRetry is 0 and headers is null.
     */
    protected boolean allowPartial = true;
    protected String backupUrl;
    protected int priority;
    protected String channel;
    protected boolean checkDisk = true;
    protected String description;
    protected long downloadedSize;
    protected String downloadUrl;
    protected String eventTag;
    protected DownloadEventListener eventListener;
    protected JSONObject extra;
    protected String fileDir;
    protected String mimeType;
    protected long totalSize;
    protected boolean enableNotify;
    protected boolean resumable;
    protected TaskInfo taskInfo;
    protected Map<String, String> headers;

    protected boolean forceDownload = false;
    protected long lastModified;
    protected List<String> mirrorUrls;
    protected int maxRetry;
    protected String name;
    protected String referer;
    protected boolean resumeSupported = true;
    protected JSONObject params;
    protected boolean forceRedownload;
    protected boolean autoInstall = true;
    protected List<String> backupUrls;
    protected String fileName;
    protected String savePath;
    /**
     * No setter exists for this field, so requests built here always report two threads.
     */
    protected int threadCount = 2;
    protected String userAgent;
    protected String fileSuffix;
    protected boolean sendEvents = true;
    protected DownloadHandler handler;
    /**
     * Separate from maxRetry: this one is changed through the instance's setRetryCount, and
     * maxRetry only through the Builder.
     */
    protected int retryCount = 1;

    /**
     * The protected constructor means code outside the package and its subclasses must create
     * requests through the Builder.
     */
    protected DownloadRequest() {
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public DownloadHandler getHandler() {
        return this.handler;
    }

    @Override
    public boolean isResumable() {
        return resumable;
    }

    @Override
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    @Override
    public boolean isApkPatch() {
        // A DownloadSettings object is built from this request's own params, so the answer depends
        // on params as well as the MIME type.
        DownloadSettings downloadSettings =
                DownloadSettings.obtain(getParams());
        // The result is true only when the settings leave the patch handler enabled and the MIME
        // type is exactly "application/ttpatch"; a null settings object gives false.
        return JsonUtils.isApkPatch(downloadSettings, getMimeType());
    }

    @Override
    public int getThreadCount() {
        return threadCount;
    }

    @Override
    public int getRetryCount() {
        return this.retryCount;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getSavePath() {
        return savePath;
    }

    @Override
    public boolean isAutoInstall() {
        return autoInstall;
    }

    @Override
    public boolean isEnableNotify() {
        return enableNotify;
    }

    @Override
    public boolean isSendEvents() {
        return sendEvents;
    }

    // Interface form of setMimeType
    @Override
    public DownloadModel updateMimeType(String mimeType) {
        // setMimeType returns this, so the same request object is changed and returned, not a
        // copy.
        return setMimeType(mimeType);
    }

    /**
     * Chaining setters like this one change an already built request, because build() hands out
     * the Builder's own instance.
     */
    public DownloadRequest setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    @Override
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Unlike the other instance setters, this one returns void, so it cannot be chained.
     */
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Overrides whatever downloaded size the Builder set, on the same object.
     */
    public DownloadRequest setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
        return this;
    }

    public DownloadRequest setBackupUrl(String backupUrl) {
        this.backupUrl = backupUrl;
        return this;
    }

    @Override
    public List<String> getMirrorUrls() {
        return mirrorUrls;
    }

    public DownloadRequest setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public long getDownloadedSize() {
        return downloadedSize;
    }

    public DownloadRequest setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public String getReferer() {
        return referer;
    }

    @Override
    public String getFileDir() {
        return fileDir;
    }

    /**
     * The stored map itself is returned, so callers share it with this request.
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public boolean isCheckDisk() {
        return checkDisk;
    }

    @Override
    public boolean isResumeSupported() {
        return resumeSupported;
    }

    @Override
    public boolean isForceDownload() {
        return forceDownload;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFileSuffix() {
        return fileSuffix;
    }

    @Override
    public JSONObject getParams() {
        return params;
    }

    @Override
    public boolean isForceRedownload() {
        return forceRedownload;
    }

    @Override
    public int getMaxRetry() {
        return this.maxRetry;
    }

    @Override
    public String getEventTag() {
        return eventTag;
    }

    @Override
    public boolean isAllowPartial() {
        return allowPartial;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getBackupUrl() {
        return backupUrl;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DownloadEventListener getEventListener() {
        return eventListener;
    }

    @Override
    public List<String> getBackupUrls() {
        return backupUrls;
    }

    @Override
    public JSONObject getExtra() {
        return extra;
    }

    /**
     * Each setter writes into the one config instance, and build() returns that instance without
     * copying it. Calling build() twice gives the same object, and setters called after build()
     * change the request that was already handed out.
     */
    public static final class Builder {

        /**
         * Created with the Builder, so each Builder produces exactly one request.
         */
        DownloadRequest config = new DownloadRequest();

        public DownloadRequest.Builder setPriority(int priority) {
            config.priority = priority;
            return this;
        }

        @Deprecated
        public DownloadRequest.Builder setDownloadedSizeLegacy(long downloadedSize) {
            // Delegates to setDownloadedSize, so both write the same field.
            return setDownloadedSize(downloadedSize);
        }

        public DownloadRequest.Builder setEventListener(DownloadEventListener eventListener) {
            config.eventListener = eventListener;
            return this;
        }

        public DownloadRequest.Builder setTaskInfo(TaskInfo taskInfo) {
            config.taskInfo = taskInfo;
            return this;
        }

        public DownloadRequest.Builder setName(String name) {
            config.name = name;
            return this;
        }

        public DownloadRequest.Builder setExtra(JSONObject extra) {
            config.extra = extra;
            return this;
        }

        public DownloadRequest.Builder setAllowPartial(boolean allowPartial) {
            config.allowPartial = allowPartial;
            return this;
        }

        public DownloadRequest build() {
            // The result is not validated, so a missing download URL stays null.
            return config;
        }

        public DownloadRequest.Builder setMaxRetry(int maxRetry) {
            // This sets only maxRetry; retryCount keeps its default of 1 unless the instance
            // setter changes it.
            config.maxRetry = maxRetry;
            return this;
        }

        public DownloadRequest.Builder setDownloadedSize(long downloadedSize) {
            config.downloadedSize = downloadedSize;
            return this;
        }

        public DownloadRequest.Builder setBackupUrl(String backupUrl) {
            config.backupUrl = backupUrl;
            return this;
        }

        public DownloadRequest.Builder setResumeSupported(boolean resumeSupported) {
            config.resumeSupported = resumeSupported;
            return this;
        }

        public DownloadRequest.Builder setTotalSize(long totalSize) {
            config.totalSize = totalSize;
            return this;
        }

        public DownloadRequest.Builder setDescription(String description) {
            config.description = description;
            return this;
        }

        public DownloadRequest.Builder setForceRedownload(boolean forceRedownload) {
            config.forceRedownload = forceRedownload;
            return this;
        }

        public DownloadRequest.Builder setDownloadUrl(String downloadUrl) {
            config.downloadUrl = downloadUrl;
            return this;
        }

        public DownloadRequest.Builder setResumable(boolean resumable) {
            config.resumable = resumable;
            return this;
        }

        public DownloadRequest.Builder setReferer(String referer) {
            config.referer = referer;
            return this;
        }

        public DownloadRequest.Builder setFileDir(String fileDir) {
            config.fileDir = fileDir;
            return this;
        }

        public DownloadRequest.Builder setMimeType(String mimeType) {
            config.mimeType = mimeType;
            return this;
        }

        public DownloadRequest.Builder setEventTag(String eventTag) {
            config.eventTag = eventTag;
            return this;
        }
    }
}
