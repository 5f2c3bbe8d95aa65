/*
 * Runs WeChat shares end to end: the page sends an action, the test checks a request reached
 * WeChat, answers it through WXEntryActivity and reads the page's reply. It also covers the error
 * codes for a missing thumbnail, an overlapping share, an absent WeChat and the share dialog's
 * channels, close button, missing data and link. Each test needs the invite image that launch
 * waits for.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.share.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

public class ShareTest extends SdkTestBase {

    @Test
    public void eachWechatShareReachesWechatAndItsAnswerTheRequest() throws Exception {
        launch(true, false);
        // NO_WRAP keeps line breaks out of the base64, which is placed inside a JSON string.
        String base64 = Base64.encodeToString(Files.readAllBytes(Paths.get(imagePath())), Base64.NO_WRAP);
        // Four share kinds, each given the downloaded invite image either inline or by path.
        String[] requests = {
                "{\"action\":\"wx-share-img\",\"tag\":11,\"extra\":{\"imgBase64\":\"" + base64 + "\"}}",
                "{\"action\":\"wx-share-imgpath\",\"tag\":12,\"extra\":{\"imagePath\":\"" + imagePath() + "\"}}",
                "{\"action\":\"wx-share-url-by-path\",\"tag\":7,\"extra\":{\"url\":\"http://game/\",\"imagePath\":\"" + imagePath() + "\"}}",
                "{\"action\":\"wx-share-miniprogram\",\"tag\":14,\"extra\":{\"userName\":\"gh_1\",\"webpageUrl\":\"http://game/\",\"imagePath\":\"" + imagePath() + "\"}}"};
        for (String request : requests) {
            send(request);
            // sentToWechat consumes the started intents, so each round sees only its own request.
            assertNotNull(request, sentToWechat());
            // Answering before the next request matters, since a share sent while one is still
            // waiting gets 10097.
            wechatAnswersShare(BaseResp.ErrCode.ERR_OK);
            JsonObject sent = com.google.gson.JsonParser.parseString(request).getAsJsonObject();
            JsonObject reply = lastReply(sent.get("action").getAsString());
            assertEquals(request, 0, errCode(reply));
            // the page gets the answer under its own tag
            assertEquals(request, sent.get("tag").getAsInt(), reply.get("tag").getAsInt());
        }
    }

    @Test
    public void miniProgramWithoutThumbnailAnswersOnce() {
        launch(true, false);
        send("{\"action\":\"wx-share-miniprogram\",\"tag\":58,\"extra\":{\"userName\":\"gh_1\",\"webpageUrl\":\"http://game/\",\"title\":\"t\"}}");
        // Without a thumbnail the share fails with a single 10105 reply and nothing goes to
        // WeChat.
        assertEquals(1, replies("wx-share-miniprogram").size());
        assertEquals(10105, errCode(lastReply("wx-share-miniprogram")));
        assertNull(sentToWechat());
    }

    @Test
    public void secondShareWaitsForTheFirst() {
        launch(true, false);
        send("{\"action\":\"wx-share-imgpath\",\"tag\":1,\"extra\":{\"imagePath\":\"" + imagePath() + "\"}}");
        send("{\"action\":\"wx-share-imgpath\",\"tag\":2,\"extra\":{\"imagePath\":\"" + imagePath() + "\"}}");
        // The second share, sent while the first awaits WeChat's answer, is refused with 10097
        // under its own tag 2.
        assertEquals(10097, errCode(lastReply("wx-share-imgpath")));
        assertEquals(2, lastReply("wx-share-imgpath").get("tag").getAsInt());

        wechatAnswersShare(BaseResp.ErrCode.ERR_USER_CANCEL);
        // A user cancel of the first share is answered with 10037.
        assertEquals(10037, errCode(lastReply("wx-share-imgpath")));
    }

    @Test
    public void wechatAbsentAnswers10011() {
        launch(false, false);
        send("{\"action\":\"wx-share-url-by-path\",\"tag\":3,\"extra\":{\"url\":\"http://game/\"}}");
        // With no WeChat package installed the share is answered with 10011 and nothing is
        // started.
        assertEquals(10011, errCode(lastReply("wx-share-url-by-path")));
        assertNull(sentToWechat());
    }

    @Test
    public void shareDialogShowsChannelsAndSharesToWechat() {
        launch(true, true);
        send("{\"action\":\"user-share-by-view\",\"tag\":21,\"extra\":{\"shareTypeNameEn\":\"invite\"}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Both channel buttons are visible because launch installed both WeChat and QQ.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.weChat).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.QQ).getVisibility());

        dialog.findViewById(R.id.weChat).performClick();
        // Clicking WeChat dismisses the dialog and sends the request.
        assertFalse(dialog.isShowing());
        assertNotNull(sentToWechat());
        wechatAnswersShare(BaseResp.ErrCode.ERR_OK);
        JsonObject reply = lastReply("user-share-by-view");
        assertEquals(0, errCode(reply));
        assertEquals(21, reply.get("tag").getAsInt());
        // The reply names the channel used as WechatImage.
        assertEquals("WechatImage", reply.getAsJsonObject("extra").get("shareTo").getAsString());
    }

    @Test
    public void shareDialogCloseAndMissingData() {
        launch(true, false);
        send("{\"action\":\"user-share-by-view\",\"tag\":22,\"extra\":{\"shareTypeNameEn\":\"invite\"}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // QQ's button is hidden when QQ is not installed.
        assertEquals(View.GONE, dialog.findViewById(R.id.QQ).getVisibility());
        dialog.findViewById(R.id.closeImg).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog answers the page with 10017.
        assertEquals(10017, errCode(lastReply("user-share-by-view")));
        // the page's own share after the closed dialog is answered to that share
        send("{\"action\":\"wx-share-imgpath\",\"tag\":25,\"extra\":{\"imagePath\":\"" + imagePath() + "\"}}");
        wechatAnswersShare(BaseResp.ErrCode.ERR_OK);
        // The answer goes to tag 25, not to the closed dialog's tag 22.
        assertEquals(25, lastReply("wx-share-imgpath").get("tag").getAsInt());

        send("{\"action\":\"user-share-by-view\",\"tag\":23,\"extra\":{\"shareTypeNameEn\":\"nothing\"}}");
        // 10103 is expected on the reply before the last one of that name, so another
        // user-share-by-view reply follows it.
        assertEquals(10103, errCode(replies("user-share-by-view").get(replies("user-share-by-view").size() - 2)));
    }

    @Test
    public void shareDialogWechatLinkUsesTheGivenLink() {
        launch(true, false);
        // shareWay is stored as a Double, as a parsed JSON number would be.
        AppSDK.getInstance().getShareConfig().getShareInfo("invite").get(0).put("shareWay", 2.0);
        send("{\"action\":\"user-share-by-view\",\"tag\":24,\"extra\":{\"shareTypeNameEn\":\"invite\","
                + "\"shareLinkUrl\":\"http://127.0.0.1:8765/given.html\"}}");
        ShadowDialog.getLatestDialog().findViewById(R.id.textView4).performClick();
        SendMessageToWX.Req req = sentToWechat();
        // The shareLinkUrl the page passed becomes the webpage URL sent to WeChat.
        assertEquals("http://127.0.0.1:8765/given.html", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }
}
