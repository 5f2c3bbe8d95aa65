/*
 * Tests the WeChat features through two entry points: JSON messages sent as the page would, whose
 * replies are read back with lastReply, and Action objects dispatched to the native responses
 * through ActionCenter, whose replies land in a NativeRecorder registered under the reply action's
 * name. WeChat's side is played by building WXEntryActivity or WXPayEntryActivity and calling
 * onResp directly, and Android's permission dialog by feeding a result to the shadow activity.
 * Most tests then check the error code that comes back and that the request's tag is echoed in the
 * reply.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.wechat.wxapi.WXEntryActivity;
import com.lanbero.wechat.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;

public class WechatTest extends SdkTestBase {

    /**
     * Registers the recorder under the reply action's name, so each reply the SDK sends with that
     * name is appended to its actions list in arrival order; call it before the request whose
     * reply it must catch.
     */
    private NativeRecorder nativeCaller(String reply) throws Exception {
        NativeRecorder recorder = ActionResponse.getInstance(NativeRecorder.class);
        ActionCenter.getInstance().addAction(reply, recorder);
        return recorder;
    }

    private static void nativeRequest(String action, int tag) {
        HashMap<String, Object> extra = new HashMap<>();
        // The same seven keys serve both login and pay requests; each maps to its own name plus
        // -1, for example prepayId gives prepayId-1.
        for (String key : new String[]{"app_id", "partnerId", "prepayId", "nonce_str", "timestamp", "package", "sign"}) {
            extra.put(key, key + "-1");
        }
        ActionCenter.getInstance().dispatchActionToNativeResponses(new Action(action, tag, extra));
    }

    private static void wechatAnswersLogin(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // A new activity is built for each answer, so the pending request the answer goes to is
        // not held by that activity; the tags 31 and 32 still come back below.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }

    private static void wechatAnswersPay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
    }

    /** The user answers Android's permission dialog. */
    private void answerPermission(int result) {
        // The permission request shows up as an activity started for a result; answering that same
        // intent lets the SDK hear the result, which names only READ_EXTERNAL_STORAGE.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    @Test
    public void wxInitAfterStartKeepsTheConfiguredApp() {
        launch(true, false);
        // A wx-init after launch leaves the app id configured at launch in place and gets no reply
        // at all.
        send("{\"action\":\"wx-init\",\"tag\":1,\"extra\":{\"appID\":\"wx_other\"}}");
        assertEquals("wx0000000000000001", AppSDK.getInstance().getAppSDKConfig().WeChatAppID);
        assertTrue(replies("wx-init").isEmpty());
    }

    @Test
    public void jumpToMiniProgram() {
        launch(true, false);
        send("{\"action\":\"wx-jump-miniprogram\",\"tag\":2,\"extra\":{\"wechatID\":\"gh_1\",\"path\":\"/p\",\"type\":0}}");
        assertEquals(0, errCode(lastReply("wx-jump-miniprogram")));
        assertEquals(2, lastReply("wx-jump-miniprogram").get("tag").getAsInt());
    }

    @Test
    public void jumpWithoutWechatAnswers10011() {
        // With WeChat absent (first launch flag false) the jump is answered with 10011.
        launch(false, false);
        send("{\"action\":\"wx-jump-miniprogram\",\"tag\":2,\"extra\":{\"wechatID\":\"gh_1\"}}");
        assertEquals(10011, errCode(lastReply("wx-jump-miniprogram")));
    }

    @Test
    public void loginGivesTheCodeOrTheFailure() throws Exception {
        launch(true, false);
        NativeRecorder caller = nativeCaller("native-reply-wx-getcode");
        nativeRequest("native-wx-getcode", 31);
        assertNotNull(sentToWechat());
        wechatAnswersLogin(BaseResp.ErrCode.ERR_OK, "code-123");
        Action reply = caller.actions.get(0);
        assertEquals(31, reply.getTag());
        assertEquals("code-123", reply.extra.get("code"));

        nativeRequest("native-wx-getcode", 32);
        // ERR_BAN with no code maps to 10045; the second reply sits at index 1 because the
        // recorder keeps every reply in arrival order.
        wechatAnswersLogin(BaseResp.ErrCode.ERR_BAN, null);
        assertEquals(32, caller.actions.get(1).getTag());
        assertEquals(10045, caller.actions.get(1).meta.errCode);
    }

    @Test
    public void payGivesTheResultOrTheFailure() throws Exception {
        launch(true, false);
        NativeRecorder caller = nativeCaller("native-wechat-pay-reply");
        nativeRequest("native-wechat-pay-req", 41);
        assertNotNull(sentToWechat());
        wechatAnswersPay(BaseResp.ErrCode.ERR_OK);
        assertEquals(41, caller.actions.get(0).getTag());
        assertEquals(0, caller.actions.get(0).meta.errCode);

        nativeRequest("native-wechat-pay-req", 42);
        wechatAnswersPay(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(42, caller.actions.get(1).getTag());
        assertEquals(10084, caller.actions.get(1).meta.errCode);
    }

    @Test
    public void loginAndPayWithoutWechatAnswerTimeOut() throws Exception {
        launch(true, false);
        NativeRecorder caller = nativeCaller("native-wechat-pay-reply");
        nativeRequest("native-wx-getcode", 51);
        // Pausing and resuming plays the user coming back from WeChat without an answer; idling
        // the main looper for 8 seconds then lets the pending timeout fire, so it must be due
        // within 8 seconds.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The timeout reply, 10025, goes to the page-side wx-getcode action, still carrying the
        // native tag 51.
        assertEquals(10025, errCode(lastReply("wx-getcode")));
        assertEquals(51, lastReply("wx-getcode").get("tag").getAsInt());

        nativeRequest("native-wechat-pay-req", 52);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Pay times out the same way to wx-pay; the empty recorder at the end shows the timeout
        // never reached native-wechat-pay-reply.
        assertEquals(10025, errCode(lastReply("wx-pay")));
        assertEquals(52, lastReply("wx-pay").get("tag").getAsInt());

        // the timed-out pay is released: the next one reaches WeChat
        shadowOf(activity).clearNextStartedActivities();
        nativeRequest("native-wechat-pay-req", 53);
        assertNotNull(sentToWechat());
        // Sending a pay request on to WeChat gives no native reply by itself.
        assertTrue(caller.actions.isEmpty());
    }

    @Test
    public void shareWaitsForStoragePermission() {
        launch(true, false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String share = "{\"action\":\"wx-share-imgpath\",\"tag\":61,\"extra\":{\"imagePath\":\"" + imagePath() + "\"}}";
        send(share);
        // Instead of sharing, the share first asks for the permission with request code 10011; a
        // denial answers the share with 10043.
        assertEquals(10011, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(10043, errCode(lastReply("wx-share-imgpath")));

        // The same share sent again asks again, and this time the grant lets it go on to WeChat
        // and complete with 0.
        send(share);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertNotNull(sentToWechat());
        wechatAnswersShare(BaseResp.ErrCode.ERR_OK);
        assertEquals(0, errCode(lastReply("wx-share-imgpath")));
    }

    @Test
    public void miniProgramShareWaitsItsTurnAndHearsADenial() throws Exception {
        launch(true, false);
        NativeRecorder caller = nativeCaller("native-wx-share-miniprogram-reply");
        send("{\"action\":\"wx-share-imgpath\",\"tag\":62,\"extra\":{\"imagePath\":\"" + imagePath() + "\"}}");
        // While the image share with tag 62 waits for WeChat, the native mini-program share is
        // refused at once with 10070, and the waiting share still completes with its own tag.
        nativeRequest("native-wx-share-miniprogram-req", 63);
        assertEquals(10070, caller.actions.get(0).meta.errCode);
        wechatAnswersShare(BaseResp.ErrCode.ERR_OK);
        assertEquals(62, lastReply("wx-share-imgpath").get("tag").getAsInt());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage denied the native mini-program share also waits for the permission dialog,
        // and a denial reaches the native caller as 10043 with tag 64.
        nativeRequest("native-wx-share-miniprogram-req", 64);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(64, caller.actions.get(1).getTag());
        assertEquals(10043, caller.actions.get(1).meta.errCode);
    }
}
