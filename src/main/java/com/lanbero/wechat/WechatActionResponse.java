/*
 * Bridges game-side action messages to the WeChat OpenSDK. It handles SDK setup, install checks,
 * mini-program launch, login code requests, payment and four kinds of share, and answers each with
 * a success or error reply. registerAction maps action names to this singleton. "wx-*" names go
 * through onAction and "native-*" names through onNativeAction. Login, pay and share each hold at
 * most one pending Action (getCodeAction, payAction, shareAction), and WeChat's later result is
 * forwarded under that Action's tag. A matching request flag tells onResume to schedule
 * cancelRunnable, and share paths that lack storage permission resume in
 * onRequestPermissionsResult under request code 10011.
 */
package com.lanbero.wechat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.action.ActivityCallback;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Acts both as the handler ActionCenter calls for its registered names and as an ActivityCallback.
 * That second role lets it react to onResume (timeout scheduling) and onRequestPermissionsResult
 * (resuming a share that was waiting for storage access).
 */
public class WechatActionResponse extends ActionResponse implements ActivityCallback {
    private static final String TAG = "WechatActionResponse";

    /**
     * Null until native-game-init (initWechat) or wx-init (handleWechatInit) creates it. The
     * install, jump, share, pay and login handlers answer error 10009 while it is still null.
     */
    private IWXAPI wxAPI;

    public WechatActionResponse() throws SingletonException {
    }

    /**
     * Wraps the base class lookup. Any exception it throws is logged and turned into a null
     * return, so callers receive null instead of an exception.
     */
    public static WechatActionResponse getInstance() {
        try {
            return ActionResponse.getInstance(WechatActionResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "error=" + e.getMessage());
            return null;
        }
    }

    /**
     * Set to true just before the login request is handed to WeChat. It is what onResume tests to
     * decide whether a timeout is needed, and the reply handler or cancelRunnable clears it.
     */
    private boolean isGetCodeRequested = false;
    /**
     * Raised by the URL, mini-program and both image share paths once their early checks pass.
     * Cleared by the share reply handler or by cancelRunnable.
     */
    private boolean isShareRequested = false;
    /**
     * Raised by handleWechatPay just before sendReq. Among the shown code, only cancelRunnable
     * clears it.
     */
    private boolean isPayRequested = false;
    /**
     * Only cancelRunnable synchronizes on this object, around its check-and-clear of the flags and
     * pending actions.
     */
    private final Object locker = new Object();
    /**
     * The single slot shared by all four share kinds (image, image by path, URL, mini-program).
     * While it is non-null, any new share gets error 10070 under the reply name of its own kind.
     */
    private volatile Action shareAction = null;
    /**
     * Claimed in onNativeAction before handleWechatPay runs. It is released by every failure path
     * there, by the pay result, or by cancelRunnable.
     */
    private volatile Action payAction = null;
    /**
     * Holds the login request whose tag the later native-reply-we-entry-getcode result is sent
     * back under.
     */
    private volatile Action getCodeAction = null;

    /**
     * Answers at most one request per run, checked in the order login, pay, share. For example, if
     * both isPayRequested and isShareRequested are true, only the pay gets its error and the share
     * waits for a later run. Login and pay end with error 10025. A share ends as a success on
     * "native-reply-wx-share" whatever the share kind was.
     */
    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (locker) {
                if (isGetCodeRequested) {//微信登录请求
                    if (getCodeAction != null) {
                        replyActionError("wx-getcode", getCodeAction.getTag(), 10025, StrUtils.getString(10025));
                    }
                    getCodeAction = null;
                    isGetCodeRequested = false;
                } else if (isPayRequested) {//微信支付请求
                    if (payAction != null) {
                        replyActionError("wx-pay", payAction.getTag(), 10025, StrUtils.getString(10025));
                    }
                    payAction = null;
                    isPayRequested = false;
                } else if (isShareRequested) {//微信分享请求
                    Log.d(TAG, "cancelRunnable share");
                    if (shareAction != null) {
                        replyActionNativeSuccess("native-reply-wx-share", shareAction.getTag());
                    }
                    shareAction = null;
                    isShareRequested = false;
                }
            }
        }
    };
    /**
     * Bound to the main looper, so cancelRunnable runs on the main thread. The reply handlers call
     * removeCallbacks on it to drop a timeout that is still pending once the real result has
     * arrived.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the API with the current activity context and registers the app ID from the SDK
     * config, not from the action. The registration result is only logged, and no reply is sent
     * for native-game-init.
     */
    private void initWechat(Action action) {
        //初始化微信API
        wxAPI = WXAPIFactory.createWXAPI(AppSDK.getInstance().getActContext(), null, false);
        boolean ret = wxAPI.registerApp(AppSDK.getInstance().getAppSDKConfig().WeChatAppID);
        Log.d(TAG, "WchatAppId=" + AppSDK.getInstance().getAppSDKConfig().WeChatAppID);
        Log.d(TAG, ret ? "微信初始化成功" : "微信初始化失败");
        try {
            // Records whether WeChat is installed in the shared share config. A failure of the
            // check is logged and leaves the previous value.
            AppSDK.getInstance().getShareConfig().isWeChatInstalled = wxAPI.isWXAppInstalled();
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    /**
     * Every name is bound to the singleton from getInstance. The two native-reply-we-entry names
     * are how WeChat's login and share results reach this class, to be matched against the pending
     * actions.
     */
    @Override
    public void registerAction() {
        WechatActionResponse instance =  WechatActionResponse.getInstance();

        ActionCenter.getInstance().addAction("wx-init", instance);
        ActionCenter.getInstance().addAction("wx-isinstalled", instance);
        ActionCenter.getInstance().addAction("wx-jump-miniprogram", instance);
        ActionCenter.getInstance().addAction("wx-share-text", instance);

        // native
        ActionCenter.getInstance().addAction("native-game-init", instance);
        ActionCenter.getInstance().addAction("native-wx-getcode", instance);
        ActionCenter.getInstance().addAction("native-wx-share-img", instance);
        ActionCenter.getInstance().addAction("native-wx-share-img-by-path", instance);
        ActionCenter.getInstance().addAction("native-reply-we-entry-getcode", instance);
        ActionCenter.getInstance().addAction("native-reply-we-entry-share", instance);
        ActionCenter.getInstance().addAction("native-wechat-pay-req", instance);
        ActionCenter.getInstance().addAction("native-wechat-support-req", instance);
        ActionCenter.getInstance().addAction("native-wx-share-url-req", instance);
        ActionCenter.getInstance().addAction("native-wechat-pay-result", instance);
        ActionCenter.getInstance().addAction("native-wx-share-miniprogram-req", instance);
    }

    @Override
    public void onResume(Activity activity) {
        Log.d(TAG, "wechat resume");
        // A flag still set on return from WeChat means no result has arrived yet. The runnable is
        // posted 8000 ms later. For example, a user who backs out of the pay screen gets a
        // "wx-pay" error 10025 eight seconds after resume, unless a result clears the state first.
        // Each resume posts another copy, and removeCallbacks drops every pending copy at once.
        if (isGetCodeRequested || isPayRequested || isShareRequested) {
            if (handler != null) {
                Log.d(TAG, "wechat cancelRunnable");
                // 从微信返回后延迟结束仍未收到回调的请求
                handler.postDelayed(cancelRunnable, 8 * 1000);
            }
        } else {
            Log.d(TAG, "return");
        }
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onAction(Action action) {
        // Only these three names are handled here. Any other name reaching onAction is ignored
        // without a reply.
        switch (action.action) {
            case "wx-init":
                handleWechatInit(action);
                break;
            case "wx-isinstalled":
                handleWechatIsInstalled(action);
                break;
            case "wx-jump-miniprogram":
                handleWechatJumpMiniProgram(action);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNativeAction(Action action) {
        Log.d(TAG, "Wechat onNativeAction=" + action.action);
        switch (action.action) {
            case "native-game-init":
                initWechat(action);
                break;
            case "native-wechat-pay-req":
                // Only one pay at a time. A successful send keeps payAction set until
                // native-wechat-pay-result arrives or the timeout answers it.
                if (payAction != null) {
                    // The rejected request is answered under its own tag, and the pay already in
                    // flight is left untouched.
                    replyActionErrorToNative("native-wechat-pay-reply", action.getTag(), 10070, StrUtils.getString(10070));
                    break;
                }
                // The slot is claimed before handleWechatPay runs, so a second pay arriving
                // meanwhile is refused. handleWechatPay clears the slot on each of its failure
                // paths.
                payAction = action;
                handleWechatPay(action);
                break;
            // The incoming result Action itself is reused. It is renamed and given the pending
            // pay's tag so the caller can match it to its request. A result that arrives with no
            // pending pay is dropped, and the slot is cleared either way.
            case "native-wechat-pay-result": // 微信支付结果
                if (payAction != null) {
                    action.action = "native-wechat-pay-reply";
                    action.tag = payAction.getTag();
                    replyActionToNative(action);
                }
                payAction = null;
                break;
            // The login result is forwarded with the pending request's tag under
            // "native-reply-wx-getcode", and its timeout is cancelled. The flag is cleared even
            // when no request is pending, so a stray result still stops future timeouts.
            case "native-reply-we-entry-getcode":
                if (getCodeAction != null) {
                    action.setTag(getCodeAction.getTag());
                    action.action = "native-reply-wx-getcode";
                    replyActionToNative(action);
                    if (handler != null) {
                        handler.removeCallbacks(cancelRunnable);//移除任务
                    }
                    getCodeAction = null;
                }
                isGetCodeRequested = false;
                break;
            case "native-reply-we-entry-share":
                Log.d(TAG, "NATIVE_WE_ENTRY_REPLY_SHARE");
                if (shareAction != null) {
                    Log.d(TAG, "shareAction=" + shareAction.action);
                    // 根据不同的分享类型，转换分享回调
                    switch (shareAction.action) {
                        // URL and mini-program shares each have their own reply name. Both image
                        // shares fall to the default branch and reply on "native-reply-wx-share",
                        // the same name the timeout uses.
                        case "native-wx-share-url-req":
                            action.setTag(shareAction.getTag());
                            action.action = "native-wx-share-url-reply";
                            Log.d(TAG, "replyAction=native-wx-share-url-reply");
                            replyActionToNative(action);
                            if (handler != null) {
                                handler.removeCallbacks(cancelRunnable);//移除任务
                            }
                            break;
                        case "native-wx-share-miniprogram-req":
                            action.setTag(shareAction.getTag());
                            action.action = "native-wx-share-miniprogram-reply";
                            Log.d(TAG, "replyAction=native-wx-share-miniprogram-reply");
                            replyActionToNative(action);
                            if (handler != null) {
                                handler.removeCallbacks(cancelRunnable);//移除任务
                            }
                            break;
                        default:
                            action.setTag(shareAction.getTag());
                            action.action = "native-reply-wx-share";
                            Log.d(TAG, "replyAction=native-reply-wx-share");
                            Log.d(TAG, Utils.objectToJson(action));
                            replyActionToNative(action);
                            if (handler != null) {
                                handler.removeCallbacks(cancelRunnable);
                            }
                            break;
                    }
                    shareAction = null;
                }
                isShareRequested = false;
                break;
            // The busy check and the claim of shareAction happen inside handleWechatShareUrl,
            // which answers on the URL reply name.
            case "native-wx-share-url-req":
                handleWechatShareUrl(action);
                break;
            case "native-wx-getcode":
                if (getCodeAction != null) {
                    replyActionErrorToNative("native-reply-wx-getcode", action.getTag(), 10070, StrUtils.getString(10070));
                    break;
                }
                // Cleared here and raised again by handleWechatGetCode only after the API and
                // install checks pass. This way a request that fails early never schedules a
                // timeout.
                isGetCodeRequested = false;
                getCodeAction = action;
                handleWechatGetCode(action);
                break;
            case "native-wx-share-img":
                if (shareAction != null) {
                    replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10070, StrUtils.getString(10070));
                    break;
                }
                shareAction = action;
                // Both storage permissions must already be granted to share at once. Otherwise the
                // request goes out with code 10011, and shareAction, claimed just above, is what
                // onRequestPermissionsResult uses to resume this share.
                if (ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    handleWechatShareImage(action);
                } else {
                    ActivityCompat.requestPermissions(AppSDK.getInstance().getActContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10011);
                }
                break;
            case "native-wechat-support-req":
                // Answered at once with tag 0, without looking at wxAPI or at whether WeChat is
                // installed.
                replyActionNativeSuccess("native-wechat-support-reply", 0);
                break;
            case "native-wx-share-img-by-path":
                if (shareAction != null) {
                    replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10070, StrUtils.getString(10070));
                    break;
                }
                shareAction = action;
                if (ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Same gate as the in-memory image share. Only the handler differs, and it
                    // reads the image from a file path.
                    handleWechatShareImageByPath(action);
                } else {
                    ActivityCompat.requestPermissions(AppSDK.getInstance().getActContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10011);
                }
                break;
            case "native-wx-share-miniprogram-req":
                // This case does no busy check of its own. handleWechatShareMiniProgram makes it
                // after its API and install checks.
                handleWechatShareMiniProgram(action);
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in a fixed order: no API gives 10009, WeChat not installed gives 10011, and a
     * pending share gives 10070. The first failing check supplies the error code for the single
     * error reply at the end.
     */
    private void handleWechatShareMiniProgram(Action action) {
        int errorCode;
        if (null == wxAPI) {
            errorCode = 10009;
        } else if (!wxAPI.isWXAppInstalled()) {
            errorCode = 10011;
        } else if (shareAction != null) {
            errorCode = 10070;
        } else {
            // A missing API, a missing app or a pending share is answered with 10009, 10011 or
            // 10070 without claiming shareAction. Only the path that proceeds claims it before
            // the permission step.
            shareAction = action;
            if (ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                wechatShareMiniProgram(action);
            } else {
                ActivityCompat.requestPermissions(AppSDK.getInstance().getActContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10011);
            }
            return;
        }
        // Reached only from the three error branches, since the proceeding branch returns above.
        replyActionErrorToNative("native-wx-share-miniprogram-reply", action.getTag(), errorCode, StrUtils.getString(errorCode));
    }

    /**
     * The wxAPI and install checks are not made here but in wechatShareUrl. That way they also run
     * when the share resumes after the permission prompt.
     */
    private void handleWechatShareUrl(Action action) {
        if (shareAction != null) {
            replyActionErrorToNative("native-wx-share-url-reply", action.getTag(), 10070, StrUtils.getString(10070));
            return;
        }
        shareAction = action;
        if (ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(AppSDK.getInstance().getActContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            wechatShareUrl(action);
        } else {
            ActivityCompat.requestPermissions(AppSDK.getInstance().getActContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10011);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code used by the share paths is handled. Results for other codes are
        // ignored.
        if (requestCode == 10011) {
            // Only the first result is read, which is READ_EXTERNAL_STORAGE, listed first in every
            // request made here. An empty array, such as from an interrupted prompt, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (shareAction != null) {
                    // The pending share resumes by its action name. For example,
                    // "native-wx-share-url-req" goes to wechatShareUrl, which then makes its own
                    // API and install checks.
                    switch (shareAction.action) {
                        case "native-wx-share-img":
                            handleWechatShareImage(shareAction);
                            break;
                        case "native-wx-share-url-req":
                            wechatShareUrl(shareAction);
                            break;
                        case "native-wx-share-miniprogram-req":
                            wechatShareMiniProgram(shareAction);
                            break;
                        case "native-wx-share-img-by-path":
                            handleWechatShareImageByPath(shareAction);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // 获取权限失败取消分享
                String errorAction = "native-reply-wx-share";
                // The default "native-reply-wx-share" already covers "native-wx-share-img". Denial
                // answers 10043 under the reply name of the pending share's kind and frees the
                // slot.
                if (shareAction != null) {
                    switch (shareAction.action) {
                        case "native-wx-share-url-req":
                            errorAction = "native-wx-share-url-reply";
                            break;
                        case "native-wx-share-miniprogram-req":
                            errorAction = "native-wx-share-miniprogram-reply";
                            break;
                        case "native-wx-share-img-by-path":
                            errorAction = "native-reply-wx-share";
                            break;
                        default:
                            break;
                    }
                }
                if (shareAction != null) {
                    replyActionErrorToNative(errorAction, shareAction.getTag(), 10043, StrUtils.getString(10043));
                }
                shareAction = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key event unconsumed.
        return false;
    }

    @Override
    public void onDestroy() {
    }

    /**
     * The success reply carries a boolean under "isInstalled". An exception from the check is
     * answered with 10010 rather than treated as not installed.
     */
    private void handleWechatIsInstalled(Action action) {
        if (wxAPI == null) {
            replyActionError("wx-isinstalled", action.getTag(), 10009, StrUtils.getString(10009));
            return;
        }
        try {
            boolean retVal = wxAPI.isWXAppInstalled();
            HashMap<String, Object> extra = new HashMap<>();
            extra.put("isInstalled", retVal);
            replyActionSuccess("wx-isinstalled", action.getTag(), extra);
        } catch (Exception e) {
            replyActionError("wx-isinstalled", action.getTag(), 10010, StrUtils.getString(10010));
        }
    }

    /**
     * Reads every field from the Action's extra with a default. withShareTicket is read as a
     * number, so 1 gives true while 0 or a missing value gives false. The method wraps a
     * WXMiniProgramObject in a message and takes the thumbnail from the file at imagePath through
     * Utils.extractThumbBytes. A successful send keeps shareAction set until the share result or
     * the timeout answers it.
     */
    private void wechatShareMiniProgram(Action action) {
        Map<String, Object> data = action.extra;
        Log.d(TAG, "data=" + Utils.objectToJson(action));
        /// 微信小程序用户原始id
        String userName = SafeMap.transformTo(data, "userName", null);
        /// 微信小程序页面的路径
        String miniPath = SafeMap.transformTo(data, "miniPath", null);
        /// 微信小程序不兼容旧版本，故使用webpageUrl显示不支持的内容
        String webpageUrl = SafeMap.transformTo(data, "webpageUrl", null);
        /// 小程序类型 xcx_type
        int miniprogramType = SafeMap.transformTo(data, "miniprogramType", 0);
        /// 小程序消息标题
        String title = SafeMap.transformTo(data, "title", null);
        String from = SafeMap.transformTo(data, "from", null);
        /// 缩略图文件路径
        String imagePath = SafeMap.transformTo(data, "imagePath", null);
        /// 小程序消息描述
        String description = SafeMap.transformTo(data, "description", null);
        ///是否禁止转发，默认为0
        int disableForward = SafeMap.transformTo(data, "disableForward", 0);
        ///带有Ticket
        boolean withShareTicket = SafeMap.transformTo(data, "withShareTicket", 0) != 0;

        // Raised before the thumbnail is checked, so onResume treats the share as pending from
        // here on.
        isShareRequested = true;
        // 创建小程序对象
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webpageUrl;
        miniProgram.miniprogramType = miniprogramType;
        miniProgram.userName = userName;
        miniProgram.path = miniPath;
        miniProgram.disableforward = disableForward;
        miniProgram.withShareTicket = withShareTicket;

        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;

        Log.d(TAG, "分享的图片路径=" + imagePath);
        byte[] byteArray = Utils.extractThumbBytes(imagePath);
        if (byteArray != null) {
            Log.d(TAG, "分享的图片数据大小=" + byteArray.length);
            msg.thumbData = byteArray;
        } else {
            Log.d(TAG, "分享的图片数据为空");
            replyActionErrorToNative("native-wx-share-miniprogram-reply", action.getTag(), 10105, StrUtils.getString(10105));
            shareAction = null;
            return;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The millisecond timestamp keeps transaction strings distinct between sends.
        req.transaction = "miniProgram" + System.currentTimeMillis();
        req.message = msg;
        // Fixed to 0, the SDK's chat-session scene. Unlike the URL share, this share does not read
        // any scene value from extra.
        req.scene = 0;
        boolean result = wxAPI.sendReq(req);
        if (!result) {
            replyActionErrorToNative("native-wx-share-miniprogram-reply", action.getTag(), 10040, StrUtils.getString(10040));
            shareAction = null;
        }
    }

    /**
     * Reached either directly once permission is present or from onRequestPermissionsResult. Each
     * failure answers on "native-wx-share-url-reply" and frees shareAction so a new share can
     * start.
     */
    private void wechatShareUrl(Action action) {
        Log.d(TAG, "wechatShareUrl");
        if (wxAPI == null) {
            Log.d(TAG, "wechatShareUrl wxAPI is null");
            replyActionErrorToNative("native-wx-share-url-reply", action.getTag(), 10009, StrUtils.getString(10009));
            shareAction = null;
            return;
        }
        try {
            boolean installed = wxAPI.isWXAppInstalled();
            if (!installed) {
                Log.d(TAG, "wechatShareUrl wechat is not install");
                replyActionErrorToNative("native-wx-share-url-reply", action.getTag(), 10011, StrUtils.getString(10011));
                shareAction = null;
                return;
            }
            isShareRequested = true;
            Map<String, Object> data = action.extra;
            String url = SafeMap.transformTo(data, "url", "");
            String title = SafeMap.transformTo(data, "title", "");
            String desc = SafeMap.transformTo(data, "desc", "");
            String from = SafeMap.transformTo(data, "from", "");
            int scene = SafeMap.transformTo(data, "scene", 0);

            Bitmap bitmap = null;
            String imagePath = SafeMap.transformTo(data, "imagePath", "");
            // A non-empty imagePath takes priority. Only when it is empty (its default) is a
            // Bitmap object under "bitmap" used. Any other type under that key leaves the bitmap
            // null.
            if (imagePath != null && imagePath.length() > 0) {
                Log.d(TAG, "imagePath != null");
                bitmap = BitmapFactory.decodeFile(imagePath);
            } else {
                Object bitmapObject = data.get("bitmap");
                if (bitmapObject instanceof Bitmap) {
                    Log.d(TAG, "getBitmap");
                    bitmap = (Bitmap) bitmapObject;
                }
            }

            // Null also covers a path that BitmapFactory could not decode. Every such case is
            // answered with 10035.
            if (bitmap == null || bitmap.isRecycled()) {
                Log.d(TAG, "Bitmap is null");
                replyActionErrorToNative("native-wx-share-url-reply", action.getTag(), 10035, StrUtils.getString(10035));
                shareAction = null;
                return;
            }

            Bitmap thumbBmp = null;
            if (!bitmap.isRecycled()) {
                // Scales to exactly 150 by 150 pixels with filtering and ignores the aspect ratio,
                // so a 600 by 300 image is squeezed to 150 by 150.
                thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            } else {
                Log.d(TAG, "bmp is recycled");
            }

            if (thumbBmp != null) {
                Log.d(TAG, "wechatShareUrl thumbBmp is create");
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = desc;
                msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "webpage" + System.currentTimeMillis();
                req.message = msg;
                req.scene = scene;
                // Uses the scene from extra, default 0. A true result only means the request was
                // handed over, and the outcome arrives later through native-reply-we-entry-share.
                boolean result = wxAPI.sendReq(req);
                if (!result) {
                    Log.d(TAG, "wechatShareUrl result is false");
                    replyActionErrorToNative("native-wx-share-url-reply", action.getTag(), 10036, StrUtils.getString(10036));
                    shareAction = null;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "wechatShareUrl error");
            // Any exception in the block, including a failed decode or scale, is answered with
            // 10036.
            replyActionErrorToNative("native-wx-share-url-reply", action.getTag(), 10036, StrUtils.getString(10036));
            shareAction = null;
        }
    }

    /**
     * Not tracked as a pending request. The reply follows directly from sendReq, with 10012 both
     * for a refused send and for an exception.
     */
    private void handleWechatJumpMiniProgram(Action action) {
        if (wxAPI == null) {
            replyActionError("wx-jump-miniprogram", action.getTag(), 10009, StrUtils.getString(10009));
            return;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                replyActionError("wx-jump-miniprogram", action.getTag(), 10011, StrUtils.getString(10011));
                return;
            }
            Map<String, Object> data = action.extra;
            String wechatID = SafeMap.transformTo(data, "wechatID", null);
            String path = SafeMap.transformTo(data, "path", null);
            // Read as a Number so Integer, Long or Double values in extra all work. intValue
            // truncates, for example 2.0 becomes 2.
            Number type = SafeMap.transformTo(data, "type", 0);
            String from = SafeMap.transformTo(data, "from", null);

            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = wechatID; // 填小程序原始id
            req.path = path;            // 拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = type.intValue();// 可选打开 开发版，体验版和正式版
            boolean result = wxAPI.sendReq(req);
            if (result) {
                replyActionSuccess("wx-jump-miniprogram", action.getTag());
            } else {
                replyActionError("wx-jump-miniprogram", action.getTag(), 10012, StrUtils.getString(10012));
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            replyActionError("wx-jump-miniprogram", action.getTag(), 10012, StrUtils.getString(10012));
        }
    }

    /**
     * The caller has already claimed payAction, so every early return and failure here must clear
     * it. Otherwise each later pay would be refused with 10070.
     */
    private void handleWechatPay(Action action) {
        if (wxAPI == null) {
            replyActionErrorToNative("native-wechat-pay-reply", action.getTag(), 10009, StrUtils.getString(10009));
            payAction = null;
            return;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                replyActionErrorToNative("native-wechat-pay-reply", action.getTag(), 10011, StrUtils.getString(10011));
                payAction = null;
                return;
            }
            Map<String, Object> data = action.extra;
            PayReq request = new PayReq();
            //商户应用的APPID
            request.appId = SafeMap.transformTo(data, "app_id", null);
            //商户号
            request.partnerId = SafeMap.transformTo(data, "partnerId", null);
            //预支付交易会话ID
            request.prepayId = SafeMap.transformTo(data, "prepayId", null);
            //随机字符串
            request.nonceStr = SafeMap.transformTo(data, "nonce_str", null);

            //时间戳
            request.timeStamp = SafeMap.transformTo(data, "timestamp", null);
            //扩展字段
            request.packageValue = SafeMap.transformTo(data, "package", null);
            //签名
            request.sign = SafeMap.transformTo(data, "sign", null);
            // extData is a fixed string instead of a value from extra. The other fields come from
            // the keys shown.
            request.extData = "app data";

            // Set before sendReq so that returning from WeChat's pay screen schedules the timeout.
            isPayRequested = true;
            boolean result = wxAPI.sendReq(request);
            if (!result) {
                replyActionErrorToNative("native-wechat-pay-reply", action.getTag(), 10013, StrUtils.getString(10013));
                payAction = null;
            }
        } catch (Exception e) {
            replyActionErrorToNative("native-wechat-pay-reply", action.getTag(), 10013, StrUtils.getString(10013));
            payAction = null;
        }
    }

    /**
     * Mirrors the pay flow: getCodeAction is already claimed by the caller and is cleared on each
     * failure. A refused send or an exception is answered with 10014.
     */
    private void handleWechatGetCode(Action action) {
        if (wxAPI == null) {
            replyActionErrorToNative("native-reply-wx-getcode", action.getTag(), 10009, StrUtils.getString(10009));
            getCodeAction = null;
            return;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                replyActionErrorToNative("native-reply-wx-getcode", action.getTag(), 10011, StrUtils.getString(10011));
                getCodeAction = null;
                return;
            }
            isGetCodeRequested = true;
            SendAuth.Req req = new SendAuth.Req();
            // The scope and state are fixed values rather than read from the Action.
            req.scope = "snsapi_userinfo";
            req.state = "hortor";
            Log.d(TAG, "CheckWechat 发送请求");
            boolean request = wxAPI.sendReq(req);
            Log.d(TAG, "CheckWechat 发送请求完毕");
            if (!request) {
                replyActionErrorToNative("native-reply-wx-getcode", action.getTag(), 10014, StrUtils.getString(10014));
                getCodeAction = null;
            }
        } catch (Exception e) {
            replyActionErrorToNative("native-reply-wx-getcode", action.getTag(), 10014, StrUtils.getString(10014));
            getCodeAction = null;
        }
    }

    /**
     * Reads appID from extra without SafeMap, so a non-String value fails the cast. The value is
     * copied into the config only when no ID is configured yet, so an existing configured ID wins.
     * Once wxAPI exists, later calls return before any reply. The first call registers the ID from
     * the action and replies 10009 if registration fails.
     */
    private void handleWechatInit(Action action) {
        Map<String, Object> data = action.extra;
        String appId = (String) data.get("appID");
        if (appId != null && AppSDK.getInstance().getAppSDKConfig().WeChatAppID == null) {
            AppSDK.getInstance().getAppSDKConfig().WeChatAppID = appId;
        }
        Log.d("handleWechatInit | WchatAppId = " + appId);
        if (wxAPI != null) {
            return;
        }
        wxAPI = WXAPIFactory.createWXAPI(AppSDK.getInstance().getActContext(), null, false);

        boolean result = wxAPI.registerApp(appId);
        if (result) {
            Log.d("注册微信AppId成功");
            replyActionSuccess("wx-init", action.getTag());
        } else {
            Log.e("注册微信AppId失败");
            replyActionError("wx-init", action.getTag(), 10009, StrUtils.getString(10009));
        }
    }

    private void handleWechatShareImageByPath(Action action) {
        if (wxAPI == null) {
            replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10009, StrUtils.getString(10009));
            shareAction = null;
            return;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10011, StrUtils.getString(10011));
                shareAction = null;
                return;
            }
            isShareRequested = true;
            Map<String, Object> data = action.extra;
            String imagePath = SafeMap.transformTo(data, "imagePath", "");
            int scene = SafeMap.transformTo(data, "scene", 0);
            String from = SafeMap.transformTo(data, "from", "");
            // 检查图片是否存在
            if (new File(imagePath).exists()) {
                // The image is decoded only after the file is known to exist. A file that exists
                // but cannot be decoded still reaches shareImage with a null bitmap.
                WechatShare wechatShare = new WechatShare(wxAPI);

                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

                boolean result = wechatShare.shareImage(bitmap, scene, AppSDK.getInstance().getAppSDKConfig().WeChatAppID, from);
                if (!result) {
                    replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10036, StrUtils.getString(10036));
                    shareAction = null;
                }
                // 回收图片
                if (bitmap != null && !bitmap.isRecycled()) {
                    // The bitmap is recycled right after shareImage returns, so it must not be
                    // used after that call.
                    bitmap.recycle();
                }
            } else {
                // A missing file is answered with 10042. This is a different code from the 10035
                // used for an image that could not be obtained.
                replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10042, StrUtils.getString(10042));
                shareAction = null;
                return;
            }
        } catch (Exception e) {
            replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10036, StrUtils.getString(10036));
            shareAction = null;
        }
    }

    /**
     * Takes the image from "bitmap" first. Only when that key is absent does it decode Base64 text
     * under "imgBase64". A non-Bitmap value under "bitmap" skips the Base64 path and ends with
     * 10035.
     */
    private void handleWechatShareImage(Action action) {
        if (wxAPI == null) {
            replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10009, StrUtils.getString(10009));
            shareAction = null;
            return;
        }
        try {
            if (!wxAPI.isWXAppInstalled()) {
                replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10011, StrUtils.getString(10011));
                shareAction = null;
                return;
            }
            isShareRequested = true;
            Map<String, Object> data = action.extra;
            Bitmap bmp = null;
            Object bitmapObject = data.get("bitmap");
            if (bitmapObject == null) {
                Object b64 = data.get("imgBase64");
                if (b64 instanceof String) {
                    String imgBase64 = (String) b64;
                    if (!TextUtils.isEmpty(imgBase64)) {
                        // Base64 text that cannot be decoded throws IllegalArgumentException,
                        // which the catch below answers with 10036.
                        byte[] decodedString = Base64.decode(imgBase64, Base64.NO_WRAP);
                        bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                }
            } else if (bitmapObject instanceof Bitmap) {
                bmp = (Bitmap) bitmapObject;
            }
            if (bmp == null) {
                replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10035, StrUtils.getString(10035));
                shareAction = null;
                return;
            }
            int scene = SafeMap.transformTo(data, "scene", 0);
            String from = SafeMap.transformTo(data, "from", "");

            WechatShare wechatShare = new WechatShare(wxAPI);
            boolean result = wechatShare.shareImage(bmp, scene, AppSDK.getInstance().getAppSDKConfig().WeChatAppID, from);
            if (!result) {
                replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10036, StrUtils.getString(10036));
                shareAction = null;
            }
            if (bmp != null && !bmp.isRecycled()) {
                // Recycles even a Bitmap the caller passed in through extra, so that object is
                // unusable once this method returns.
                bmp.recycle();
            }
        } catch (Exception e) {
            // Any exception, including one thrown by the share itself, answers 10036 and frees the
            // share slot.
            replyActionErrorToNative("native-reply-wx-share", action.getTag(), 10036, StrUtils.getString(10036));
            shareAction = null;
        }
    }
}
