/*
 * Receives WeChat's callbacks for login authorization, sharing and mini-program launch, and turns
 * each into a reply to the native side through WechatActionResponse. onCreate builds the IWXAPI
 * handler from the configured app ID and passes it the launching intent. onNewIntent does the same
 * for later intents, so it needs the handler that onCreate created. The handler calls back onResp,
 * which branches on response type and error code, replies under a fixed action name and closes the
 * activity. getLoginResult turns error codes into short labels that are used only when logging
 * failed logins.
 */
package com.lanbero.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.HTLogUtils;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.wechat.WechatActionResponse;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    /**
     * Set once in onCreate and reused by onNewIntent for every later intent delivered to this
     * activity.
     */
    private IWXAPI api;

    //微信登录结果 方便统计登录结果
    private String getLoginResult(int code) {
        // Compares the code against each SDK error constant in turn; a code that matches none
        // yields an empty string rather than null, so the login-failure log always receives a
        // string.
        if (code == BaseResp.ErrCode.ERR_OK) {
            return "OK";
        } else if (code == BaseResp.ErrCode.ERR_COMM) {
            return "COMM";
        } else if (code == BaseResp.ErrCode.ERR_USER_CANCEL) {
            return "USER_CANCEL";
        } else if (code == BaseResp.ErrCode.ERR_SENT_FAILED) {
            return "SENT_FAILED";
        } else if (code == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            return "AUTH_DENIED";
        } else if (code == BaseResp.ErrCode.ERR_UNSUPPORT) {
            return "UNSUPPORTED";
        } else if (code == BaseResp.ErrCode.ERR_BAN) {
            return "BAN";
        }
        return "";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike WXPayEntryActivity, the app ID read from the SDK config is passed on without a
        // null check.
        api = WXAPIFactory.createWXAPI(this, AppSDK.getInstance().getAppSDKConfig().WeChatAppID, false);
        // Any exception from handling the launch intent is printed and swallowed here, unlike in
        // onNewIntent, and the activity closes; the request's timeout then answers it.
        try {
            Intent intent = getIntent();
            // handleIntent parses the WeChat intent and calls back onReq or onResp on this
            // activity.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the one that launched the activity.
        setIntent(intent);
        // No try/catch here, so an exception from handling a later intent propagates instead of
        // closing the activity.
        api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // The response type decides which native action is answered: login, share, or a
        // mini-program launch that is only logged.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast holds because the type check just confirmed this is an authorization
            // response.
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            //用于微信登陆，从微信返回SDK端的结果
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                //向客户端返回code
                Map<String, Object> data = new HashMap<>();
                // The payload carries WeChat's authorization code under "code" and the fixed
                // source tag "app-we" under "tp".
                data.put("code", authResp.code);
                data.put("tp", "app-we");
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionToNative("native-reply-we-entry-getcode", 0, data);
            } else {
                // Every non-OK result maps to 10020 except ERR_BAN, which maps to 10045; a user
                // cancel, for example, replies 10020 and is logged with the label USER_CANCEL.
                int code = 10020;
                if (resp.errCode == BaseResp.ErrCode.ERR_BAN) {
                    code = 10045;
                }
                // The reply message text is looked up from the same numeric code through StrUtils.
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionErrorToNative("native-reply-we-entry-getcode", 0, code, StrUtils.getString(code));
                //登录失败
                HTLogUtils.htlogLoginFail("wechat", getLoginResult(resp.errCode),WechatActionResponse.getInstance());
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Share results map as follows: cancel gives 10037, auth denied 10038, send failed
            // 10039, OK a success reply with null data, and any other code such as ERR_COMM gives
            // 10041.
            Log.d(TAG, "resp.errCode =" + resp.errCode);
            //用于分享到聊天界面时，从微信返回到第三方应用的界面的结果
            if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {  //用户点击取消并返回
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionErrorToNative("native-reply-we-entry-share", 0, 10037, StrUtils.getString(10037));
            } else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionErrorToNative("native-reply-we-entry-share", 0, 10038, StrUtils.getString(10038));
            } else if (resp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionErrorToNative("native-reply-we-entry-share", 0, 10039, StrUtils.getString(10039));
            } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {//分享成功
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionNativeSuccess("native-reply-we-entry-share", 0, null);
            } else { //其他原因
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionErrorToNative("native-reply-we-entry-share", 0, 10041, StrUtils.getString(10041));
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // For a mini-program launch the extra message is only logged; no reply goes to the
            // native side.
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData = launchMiniProResp.extMsg;
            Log.d(TAG, "launchMiniProResp" + extraData);
        }
        // Reached for every response type, including types none of the branches handle, so the
        // activity closes after each response.
        finish();
    }
}
