/*
 * Base for the Robolectric tests. Before each test it empties the SDK's static registries and
 * serves stubs/server over HTTP on the port named by AdConfigUrl in settings.json. launch installs
 * fake WeChat and QQ packages when asked, starts MainActivity and pumps the main looper until the
 * configs and share images are in. The page side is simulated: send posts JSON to the SDKBridge
 * JavaScript interface, and the shadow WebView records every evaluated script, which replies
 * parses back into actions. sentToWechat and wechatAnswersShare play WeChat's part at each end of
 * a share.
 */
package com.lanbero.gamesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.wechat.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Starts the launcher activity against the game-server files of stubs/server, served on the port
 * that settings.json names, and reads what the page receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTestBase.RecordingWebView.class)
public abstract class SdkTestBase {
    /**
     * Static so the shadow can reach it; resetSdk empties it, so it holds only the current test's
     * scripts, oldest first.
     */
    static final List<String> SCRIPTS = new ArrayList<>();

    /** Keeps every script the SDK evaluates in the page, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Every call is appended in order before the normal shadow behaviour runs.
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** A native module that records what reaches it. */
    public static class NativeRecorder extends ActionResponse {
        /**
         * Native actions in the order they arrived.
         */
        public final List<Action> actions = new ArrayList<>();

        /**
         * Tests obtain it through ActionResponse.getInstance rather than calling this constructor.
         */
        public NativeRecorder() throws SingletonException {
        }

        @Override
        public void onAction(Action action) {
        }

        @Override
        public void onNativeAction(Action action) {
            actions.add(action);
        }

        @Override
        public void registerAction() {
        }
    }

    protected HttpServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetSdk() throws Exception {
        SCRIPTS.clear();
        // The instances map is static (read with a null owner) and responses belongs to the
        // ActionCenter singleton; both outlive a test, so registrations would otherwise carry
        // over.
        clearStatic(ActionResponse.class, null, "instances");
        clearStatic(ActionCenter.class, ActionCenter.getInstance(), "responses");
        // The port comes from the app's own AdConfigUrl, so the app's requests reach this server;
        // the host is fixed to 127.0.0.1.
        URL url = new URL(new JsonParser().parse(new String(Files.readAllBytes(new File("src/main/assets/settings.json").toPath())))
                .getAsJsonObject().get("AdConfigUrl").getAsString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/server; a path that is not a file gets a
            // 404.
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 means no body, which covers both a 404 and an empty file served with
            // 200.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping at once frees the port for the next test's server.
        server.stop(0);
    }

    private static void clearStatic(Class<?> cls, Object owner, String field) throws Exception {
        // getDeclaredField only finds fields declared on cls itself, not inherited ones.
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        ((Map<?, ?>) f.get(owner)).clear();
    }

    protected static void installPackage(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // The installed package carries this meta-data entry besides its name.
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Starts the app as a launcher would, and waits until the game server's configs are in. */
    protected MainActivity launch(boolean wechat, boolean qq) {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (wechat) {
            installPackage("com.tencent.mm");
        }
        if (qq) {
            installPackage("com.tencent.mobileqq");
        }
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits for the ad data map and for the first invite entry's three local file keys, which
        // appear only once its images are downloaded.
        waitFor(() -> AppSDK.getInstance().getAdConfig().getAdDataMap() != null
                && AppSDK.getInstance().getShareConfig().getShareInfo("invite") != null
                && AppSDK.getInstance().getShareConfig().getShareInfo("invite").get(0).containsKey("shareImageUrlLocal")
                && AppSDK.getInstance().getShareConfig().getShareInfo("invite").get(0).containsKey("thumbnailUrlLocal")
                && AppSDK.getInstance().getShareConfig().getShareInfo("invite").get(0).containsKey("previewUrlLocal"));
        return activity;
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Ten-second deadline; each round idles the main looper so posted work runs, then sleeps
        // 10 ms so background threads can move on.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    protected WebView webView() {
        // Assumes the WebView is the first child of the first child of the content view; a layout
        // change in MainActivity breaks this lookup.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** The page sends an action through SDKBridge's JavaScript interface. */
    protected void send(String json) {
        ((SDKBridge) shadowOf(webView()).getJavascriptInterface("SDKBridge")).postMessage(json);
        // Idling after the post runs the main-thread work it queued, so replies are present before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions the page received under that name, oldest first. */
    protected static List<JsonObject> replies(String action) {
        return SCRIPTS.stream()
                .map(s -> new JsonParser().parse(s.substring("onSDKAction(".length(), s.length() - 1)).getAsJsonObject())
                .filter(o -> o.get("action").getAsString().equals(action))
                .collect(Collectors.toList());
    }

    protected static JsonObject lastReply(String action) {
        List<JsonObject> list = replies(action);
        if (list.isEmpty()) {
            // The message lists every recorded script to show what did arrive.
            throw new AssertionError("no reply " + action + " in " + SCRIPTS);
        }
        return list.get(list.size() - 1);
    }

    /** The request WeChat's SDK sent to WeChat, or null. */
    protected SendMessageToWX.Req sentToWechat() {
        // Each call consumes one started intent; intents not aimed at the WeChat package are
        // skipped, so one call finds the next WeChat request.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !"com.tencent.mm".equals(intent.getComponent().getPackageName()))) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The request is rebuilt from the intent's extras, as WeChat itself would read it.
        req.fromBundle(intent.getExtras());
        return req;
    }

    /** WeChat answers a share through WXEntryActivity, as its SDK would. */
    protected static void wechatAnswersShare(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        // A fresh WXEntryActivity is created and given the response directly.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }

    protected static String imagePath() {
        // The local copy of the first invite entry's share image, present once launch has
        // returned.
        return (String) AppSDK.getInstance().getShareConfig().getShareInfo("invite").get(0).get("shareImageUrlLocal");
    }

    protected static int errCode(JsonObject reply) {
        // Every reply carries its result code under meta.
        return reply.getAsJsonObject("meta").get("errCode").getAsInt();
    }
}
