// Stand-in for the download library (not served by any registry): the type of a download's task.
package com.ss.android.socialbase.downloader.task;

public class TaskInfo {
}
