/*
 * Connects the game's page and the native SDK in both directions through static state. init stores
 * the WebView and the loading view and exposes an instance to the page's JavaScript. postMessage
 * parses each message into an Action and, on the UI thread, routes the three ad actions to
 * AdvBridge and everything else to the action center. callJS and hideLoading use the stored views,
 * so they need init first.
 */
package com.lanbero.gamesdk;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.Utils;

/**
 * The bridge between the game's page and the SDK. The page calls SDKBridge.postMessage(json) with
 * an action; the SDK answers by calling the page's onSDKAction(action).
 */
public class SDKBridge {
    private static final String TAG = "SDKBridge";
    private static WebView webView = null;
    private static View loadingView = null;

    public static void init(WebView view, View loading) {
        webView = view;
        loadingView = loading;
        view.addJavascriptInterface(new SDKBridge(), "SDKBridge");
    }

    public static void callJS(Action action) {
        // The action's Gson JSON becomes the call's argument as a JavaScript object literal, so
        // the page gets its action, tag, extra, meta and timestamp fields directly.
        String script = "onSDKAction(" + Utils.objectToJson(action) + ")";
        Log.d(TAG, script);
        // callJS can be reached from any thread, and evaluateJavascript must run on the UI thread;
        // the null callback discards the script's result.
        AppSDK.getInstance().getActContext().runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    public static void hideLoading() {
        AppSDK.getInstance().getActContext().runOnUiThread(() -> loadingView.setVisibility(View.GONE));
    }

    // 页面发来的动作
    @JavascriptInterface
    public void postMessage(String json) {
        Log.d(TAG, "postMessage " + json);
        // WebView calls JavascriptInterface methods on a background thread, so parsing happens
        // here and everything after is posted to the UI thread.
        Action action = new Gson().fromJson(json, Action.class);
        AppSDK.getInstance().getActContext().runOnUiThread(() -> {
            switch (action.action) {
                case "preload-ad":
                    AdvBridge.preloadAd(action);
                    break;
                case "show-ad":
                    AdvBridge.showAd(action);
                    break;
                case "hide-banner-ad":
                    AdvBridge.hideBannerAd(action);
                    break;
                default:
                    ActionCenter.getInstance().dispatchAction(action);
                    break;
            }
        });
    }
}
