/*
 * Tests the QQ share actions through page-side JSON messages. A share starts QQ's share screen for
 * a result; qqAnswers plays QQ by feeding a result code back to the shadow activity, and the
 * reply's error code and echoed tag are then read with lastReply. Tests that need QQ present
 * launch with the second flag true; the test with it false gets QQ absent.
 */
package com.lanbero.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.lanbero.gamesdk.SdkTestBase;
import com.lanbero.share.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class QQTest extends SdkTestBase {

    /** QQ's share screen, started for a result, answers with resultCode. */
    private Intent qqAnswers(int resultCode) {
        // Takes the share intent and checks it targets QQ's package; returning it lets the caller
        // check the extras the share put in.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", started.intent.getPackage());
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        return started.intent;
    }

    @Test
    public void eachQQShareReachesQQAndItsResultThePage() {
        launch(false, true);
        String[][] shares = {
                {"qq-image-share-by-path", "{\"imagePath\":\"/sdcard/a.png\",\"title\":\"t\"}", "imageLocalUrl", "/sdcard/a.png"},
                {"qq-share-url-by-path", "{\"url\":\"http://game/\",\"title\":\"t\",\"desc\":\"d\"}", "targetUrl", "http://game/"},
                {"qq-share-miniprogram", "{\"miniAppID\":\"1109\",\"miniPath\":\"/p\",\"webpageUrl\":\"http://game/\"}", "mini_program_appid", "1109"}};
        // The tag is incremented before each send, so the three shares use 71, 72 and 73 and each
        // reply must echo its own.
        int tag = 70;
        for (String[] share : shares) {
            send("{\"action\":\"" + share[0] + "\",\"tag\":" + ++tag + ",\"extra\":" + share[1] + "}");
            Intent toQQ = qqAnswers(Activity.RESULT_OK);
            assertEquals(share[3], toQQ.getStringExtra(share[2]));
            JsonObject reply = lastReply(share[0]);
            assertEquals(0, errCode(reply));
            assertEquals(tag, reply.get("tag").getAsInt());
        }
    }

    @Test
    public void cancelledShareIsAnError() {
        launch(false, true);
        send("{\"action\":\"qq-share-url-by-path\",\"tag\":5,\"extra\":{\"url\":\"http://game/\"}}");
        qqAnswers(Activity.RESULT_CANCELED);
        // A cancelled QQ screen is answered with 10037.
        assertEquals(10037, errCode(lastReply("qq-share-url-by-path")));
    }

    @Test
    public void qqAbsentAnswersAndFreesTheShare() {
        launch(false, false);
        send("{\"action\":\"qq-image-share-by-path\",\"tag\":5,\"extra\":{\"imagePath\":\"/sdcard/a.png\"}}");
        assertEquals(10107, errCode(lastReply("qq-image-share-by-path")));
        // With QQ absent nothing is started, and the next share also gets 10107 instead of being
        // held up by the first.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        send("{\"action\":\"qq-share-url-by-path\",\"tag\":6,\"extra\":{\"url\":\"http://game/\"}}");
        assertEquals(10107, errCode(lastReply("qq-share-url-by-path")));
    }

    @Test
    public void shareDialogSharesThroughQQ() {
        launch(false, true);
        send("{\"action\":\"user-share-by-view\",\"tag\":8,\"extra\":{\"shareTypeNameEn\":\"invite\"}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog hides the WeChat button and shows QQ's; clicking QQ goes through the same
        // share screen, and the reply names QQImage as where it went.
        assertEquals(View.GONE, dialog.findViewById(R.id.weChat).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.QQ).getVisibility());
        dialog.findViewById(R.id.QQ).performClick();
        qqAnswers(Activity.RESULT_OK);
        JsonObject reply = lastReply("user-share-by-view");
        assertEquals(0, errCode(reply));
        assertEquals(8, reply.get("tag").getAsInt());
        assertEquals("QQImage", reply.getAsJsonObject("extra").get("shareTo").getAsString());
    }
}
