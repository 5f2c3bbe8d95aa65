/*
 * Thin wrapper over android.util.Log that writes debug or error lines under the given tag or
 * GameSDK; String.valueOf turns a null message into the text null.
 */
package com.lanbero.gamesdk.common.logs;

/**
 * The SDK's log, written to android.util.Log.
 */
public class Log {
    private static final String TAG = "GameSDK";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
