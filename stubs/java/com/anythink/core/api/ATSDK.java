// Stand-in for the ad network SDK (not served by any registry): records the app and its settings.
package com.anythink.core.api;

import android.content.Context;

public class ATSDK {
    private static String appId = null;
    private static String channel = null;
    private static String subChannel = null;
    private static boolean debug = false;

    public static void init(Context context, String id, String key) {
        appId = id;
    }

    /** Whether init was called; the stand-in's ads load only then. */
    public static boolean isInited() {
        return appId != null;
    }

    public static void setNetworkLogDebug(boolean on) {
        debug = on;
    }

    public static void integrationChecking(Context context) {
        android.util.Log.d("ATSDK", "stand-in: app " + appId + ", debug " + debug + ", channel " + channel + "/" + subChannel);
    }

    public static String getSDKVersionName() {
        return "stand-in";
    }

    public static void setChannel(String name) {
        channel = name;
    }

    public static void setSubChannel(String name) {
        subChannel = name;
    }
}
