/*
 * Receives WeChat Pay results and reports them to the native side through WechatActionResponse.
 * onCreate reads the WeChat app ID, builds the IWXAPI handler and passes it the launching intent;
 * onNewIntent passes later intents to the same handler. The handler calls back onResp, which acts
 * only on pay responses: success sends two replies, and failure sends one error code. Every
 * response closes the activity.
 */
package com.lanbero.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.wechat.WechatActionResponse;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Objects;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Stays null when the config has no WeChat app ID; onNewIntent uses it without checking.
     */
    private IWXAPI api;
    private static final String TAG = "WXPayEntryActivity";

    private static final String PAY_STATUS = "payStatus";
    private static final String PAY_TYPE = "payType";
    private static final String WECHAT = "weChat";

    //微信支付结果 方便统计支付结果
    private String getPayResult(int code) {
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
            return "UNSUPPORT";
        } else if (code == BaseResp.ErrCode.ERR_BAN) {
            return "BAN";
        }
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; whether it is null decides whether a handler is created at all.
        String wechatAppID = AppSDK.getInstance().getAppSDKConfig().WeChatAppID;
        // Without an app ID no handler is created, the launch intent is not handled, api stays
        // null and the activity closes.
        if (wechatAppID != null) {
            api = WXAPIFactory.createWXAPI(this, wechatAppID, false);

            try {
                Intent intent = getIntent();
                // handleIntent parses the intent and calls back onResp on this activity with the
                // payment outcome.
                api.handleIntent(intent, this);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while handling the launch intent is printed and the activity
                // closes without sending a reply.
                finish();
            }
        } else {
            Log.d(TAG, "微信AppId为空");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Logged for every response, whatever its type, before any filtering.
        Log.d(TAG, "resp.errCode=" + resp.errCode + " " + resp.errStr + " " + resp.openId);
        // Responses of any other type send nothing to the native side but still close the
        // activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {


            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {


                // On success two replies go out in this order: a success for the pay-result
                // action, then a pay-finish notice with null data.
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionNativeSuccess("native-wechat-pay-result", 0);
                Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionToNative("native-pay-finish",0,null);


            } else { //微信支付失败后返回描述文案，不作为统计用
                // A user cancel replies 10084; every other failure, for example ERR_COMM, replies
                // 10085. No pay-finish notice is sent on failure.
                if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionErrorToNative("native-wechat-pay-result", 0, 10084, StrUtils.getString(10084));
                } else {
                    Objects.requireNonNull(WechatActionResponse.getInstance()).replyActionErrorToNative("native-wechat-pay-result", 0, 10085, StrUtils.getString(10085));
                }

            }
        }
        // Closes the activity after every response, whether it was handled or ignored.
        finish();
    }
}
