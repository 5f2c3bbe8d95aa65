// Stand-in for the download library (not served by any registry): the type of a download's handler.
package com.ss.android.download.api.callback;

public interface DownloadHandler {
}
