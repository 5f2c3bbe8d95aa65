/*
 * Holds, in one process-wide instance, the start activity and settings given to init, plus the ad
 * and share config objects built from the settings' two URLs. Every getter returns null until init
 * has run. init only builds the configs; they fetch nothing until requestAdConfig or
 * requestShareData is called.
 */
package com.lanbero.gamesdk.common;

import android.app.Activity;

import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;

/**
 * What the SDK's modules share: the start activity, the settings and the configs from the game's
 * server.
 */
public class AppSDK {
    private static final AppSDK instance = new AppSDK();

    private Activity actContext;
    private AppSDKConfig appSDKConfig;
    private AdConfig adConfig;
    private ShareConfig shareConfig;

    public static AppSDK getInstance() {
        return instance;
    }

    public void init(Activity activity, AppSDKConfig config) {
        this.actContext = activity;
        this.appSDKConfig = config;
        this.adConfig = new AdConfig(config.AdConfigUrl);
        this.shareConfig = new ShareConfig(config.ShareDataUrl);
    }

    public Activity getActContext() {
        return actContext;
    }

    public AppSDKConfig getAppSDKConfig() {
        return appSDKConfig;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public ShareConfig getShareConfig() {
        return shareConfig;
    }

    // 原生发起的动作, 如同页面发来的一样分发
    public void sendActionFromNative(Action action) {
        // dispatchAction calls the responses' onAction, the same path that postMessage's default
        // case takes for the page's actions.
        ActionCenter.getInstance().dispatchAction(action);
    }
}
