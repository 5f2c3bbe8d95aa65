package com.lanbero.gamesdk.common;

/**
 * The settings, read from settings.json in the app's assets.
 */
public class AppSDKConfig {
    public String TopOnAppID;
    public String TopOnAppKey;
    public boolean TopOnDebug;
    public String TopOnChannel;
    public String SubTopOnChannel;
    public String WeChatAppID;
    public String QQAppID;
    public String AdConfigUrl;
    public String ShareDataUrl;
    public String GameUrl;
}
