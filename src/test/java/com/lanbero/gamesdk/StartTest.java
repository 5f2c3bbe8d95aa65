/*
 * Checks the launch path: MainActivity loads the game page from the local server, hides its
 * loading view once the page finishes, has run native-game-init, and answers a wx-isinstalled
 * action under the page's tag.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lanbero.gamesdk.common.AppSDK;

import org.junit.Test;

public class StartTest extends SdkTestBase {

    @Test
    public void startLoadsThePageAndAnswersItsActions() {
        launch(true, false);
        // Host and port match the server that SdkTestBase starts from settings.json.
        assertEquals("http://127.0.0.1:8765/index.html", shadowOf(webView()).getLastLoadedUrl());
        // The loading view is the WebView's sibling at index 1.
        View loading = ((android.view.ViewGroup) webView().getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The shadow WebView does not report page loads, so onPageFinished is fired by hand.
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), shadowOf(webView()).getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());

        // native-game-init reached all three responses: share data, WeChat and QQ.
        assertTrue(AppSDK.getInstance().getShareConfig().isWeChatInstalled);
        send("{\"action\":\"wx-isinstalled\",\"tag\":3,\"extra\":{}}");
        // Prints every script the page received, to help when the asserts below fail.
        System.out.println("page received: " + SCRIPTS);
        assertEquals(3, lastReply("wx-isinstalled").get("tag").getAsInt());
        assertTrue(lastReply("wx-isinstalled").getAsJsonObject("extra").get("isInstalled").getAsBoolean());
        assertEquals(0, errCode(lastReply("wx-isinstalled")));
    }
}
