/*
 * Builds a screen of a WebView with a black loading label laid over it, reads settings.json from
 * the assets into the SDK settings, and sets up the shared SDK state, the page bridge and three
 * action responses before loading the game's URL. Each response registers its action names with
 * the action center. Then native-game-init is dispatched to the native handlers registered under
 * that name. From then on, lifecycle, result, permission and key events go to those responses that
 * implement ActivityCallback. When the page finishes loading, the bridge hides the label.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.AppSDKConfig;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.action.ActivityCallback;
import com.lanbero.qq.QQActionResponse;
import com.lanbero.share.ShareActionResponse;
import com.lanbero.wechat.WechatActionResponse;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * The start: shows the game's page, sets the SDK going and hands it the activity's lifecycle.
 */
public class MainActivity extends Activity {
    private ActionResponse[] responses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        TextView loadingView = new TextView(this);
        loadingView.setText("加载中…");
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setBackgroundColor(Color.BLACK);
        loadingView.setTextColor(Color.WHITE);
        FrameLayout root = new FrameLayout(this);
        root.addView(webView);
        // The label is added after the WebView, so it sits on top in the FrameLayout and covers
        // the page until hideLoading sets it to GONE.
        root.addView(loadingView);
        setContentView(root);

        AppSDKConfig config;
        // Any failure to open or parse settings.json ends start-up with an IllegalStateException,
        // because every later step reads the settings.
        try (InputStreamReader reader = new InputStreamReader(getAssets().open("settings.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, AppSDKConfig.class);
        } catch (Exception e) {
            throw new IllegalStateException("settings.json", e);
        }
        // AppSDK.init must come before SDKBridge and the responses, since they read the activity
        // and the settings through AppSDK.
        AppSDK.getInstance().init(this, config);
        SDKBridge.init(webView, loadingView);

        responses = new ActionResponse[]{ShareActionResponse.getInstance(), WechatActionResponse.getInstance(),
                QQActionResponse.getInstance()};
        for (ActionResponse response : responses) {
            response.registerAction();
        }
        // responses is null until the line above, so forCallbacks can only run from here on;
        // onCreate reaches the callbacks only after every response has registered.
        forCallbacks(callback -> callback.onCreate(savedInstanceState));
        AdvBridge.initAdvTopon();
        // dispatchActionToNativeResponses calls only onNativeAction of the responses registered
        // under native-game-init; QQActionResponse creates its QQ client there.
        ActionCenter.getInstance().dispatchActionToNativeResponses(new Action("native-game-init", 0, new HashMap<>()));

        // The client is set before loadUrl, so the first page's onPageFinished is not missed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                SDKBridge.hideLoading();
            }
        });
        webView.loadUrl(config.GameUrl);
    }

    /**
     * Gives call every response that also implements ActivityCallback, in the array's order, and
     * skips the others.
     */
    private void forCallbacks(Consumer<ActivityCallback> call) {
        for (ActionResponse response : responses) {
            if (response instanceof ActivityCallback) {
                call.accept((ActivityCallback) response);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        forCallbacks(callback -> callback.onResume(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        forCallbacks(callback -> callback.onPause(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forCallbacks(callback -> callback.onActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        forCallbacks(callback -> callback.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A one-element array lets the lambda set the flag; |= still calls every callback after
        // one has handled the key, and super runs only when none did.
        boolean[] handled = {false};
        forCallbacks(callback -> handled[0] |= callback.onKeyDown(keyCode, event));
        return handled[0] || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The callbacks hear of the destroy before the activity's own onDestroy runs.
        forCallbacks(ActivityCallback::onDestroy);
        super.onDestroy();
    }
}
