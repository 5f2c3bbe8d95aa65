/*
 * Handles QQ sharing as a native-only module. onAction ignores everything, and onNativeAction
 * serves native-game-init and three share requests. Game init creates the QQ client from the
 * configured app id and records in ShareConfig whether QQ is installed. Each share request maps
 * its extra into a QQ share Bundle and passes it to share, which allows one share at a time. QQ's
 * answer arrives through onActivityResult in shareListener and ends in finishShare, which sends
 * the request's reply name, with success or an error code, to the native responses.
 */
package com.lanbero.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.action.ActivityCallback;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Map;

/**
 * Shares to QQ for the native requests of ShareActionResponse and ShareDialog. QQ's answer comes
 * back through the activity's onActivityResult.
 */
public class QQActionResponse extends ActionResponse implements ActivityCallback {
    private static final String TAG = "QQActionResponse";

    /**
     * Null until native-game-init has run; share answers 10106 while it is null.
     */
    private Tencent tencent;
    /**
     * A non-null action means a QQ share is in flight; another is refused with 10070 until QQ
     * answers. shareReply is the native reply that answers it.
     */
    private volatile Action shareAction = null;
    private String shareReply = null;

    /**
     * One listener serves every share; its three outcomes end in finishShare with 0, 10041 or
     * 10037.
     */
    private final IUiListener shareListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            Log.d(TAG, "QQ分享成功");
            finishShare(0);
        }

        @Override
        public void onError(UiError error) {
            Log.d(TAG, "QQ分享失败 " + error.errorCode + " " + error.errorMessage);
            finishShare(10041);
        }

        @Override
        public void onCancel() {
            finishShare(10037);
        }
    };

    /**
     * ActionResponse.getInstance creates the instance through this public no-argument constructor;
     * the base constructor throws SingletonException if one already exists.
     */
    public QQActionResponse() throws SingletonException {
    }

    /**
     * Returns null, after logging the message, when creation fails.
     */
    public static QQActionResponse getInstance() {
        try {
            return ActionResponse.getInstance(QQActionResponse.class);
        } catch (Exception e) {
            Log.d(TAG, "error=" + e.getMessage());
            return null;
        }
    }

    @Override
    public void registerAction() {
        // Registers the stored single instance under the init name and the three request names, so
        // MainActivity's native-game-init dispatch reaches onNativeAction here.
        QQActionResponse instance = QQActionResponse.getInstance();
        ActionCenter.getInstance().addAction("native-game-init", instance);
        ActionCenter.getInstance().addAction("native-qq-share-image", instance);
        ActionCenter.getInstance().addAction("native-qq-share-url-req", instance);
        ActionCenter.getInstance().addAction("native-qq-share-mini-program-req", instance);
    }

    /**
     * Empty, so page actions dispatched under these names have no effect here.
     */
    @Override
    public void onAction(Action action) {
    }

    @Override
    public void onNativeAction(Action action) {
        if (action.action.equals("native-game-init")) {
            // Each native-game-init replaces the client and refreshes the installed flag.
            tencent = Tencent.createInstance(AppSDK.getInstance().getAppSDKConfig().QQAppID, AppSDK.getInstance().getActContext());
            AppSDK.getInstance().getShareConfig().isQQInstalled = tencent.isQQInstalled(AppSDK.getInstance().getActContext());
            return;
        }
        // The share requests: what the three kinds have in common, then each kind's own keys.
        Map<String, Object> data = action.extra;
        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, SafeMap.transformTo(data, "title", ""));
        // Falls back from desc to description to the empty string; with extra {"desc": 5}, the
        // number is not a String, so description's value is used.
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, SafeMap.transformTo(data, "desc", SafeMap.transformTo(data, "description", "")));
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, SafeMap.transformTo(data, "url", SafeMap.transformTo(data, "webpageUrl", "")));
        // The same path goes under the local-image key for image shares and under the image-URL
        // key for the other two kinds.
        String imagePath = SafeMap.transformTo(data, "imagePath", "");
        switch (action.action) {
            case "native-qq-share-image":
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
                // The reply names differ in shape: native-reply-qq-share-image here but
                // native-qq-share-...-reply for the other two, and listeners must match these
                // exact strings.
                share(action, "native-reply-qq-share-image", params);
                break;
            case "native-qq-share-url-req":
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imagePath);
                share(action, "native-qq-share-url-reply", params);
                break;
            case "native-qq-share-mini-program-req":
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_MINI_PROGRAM);
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imagePath);
                params.putString(QQShare.SHARE_TO_QQ_MINI_PROGRAM_APPID, SafeMap.transformTo(data, "miniAppID", ""));
                params.putString(QQShare.SHARE_TO_QQ_MINI_PROGRAM_PATH, SafeMap.transformTo(data, "miniPath", ""));
                share(action, "native-qq-share-mini-program-reply", params);
                break;
            default:
                break;
        }
    }

    private void share(Action action, String reply, Bundle params) {
        int errorCode;
        // Checked in this order, and the first that applies is replied at once: a share in flight
        // gives 10070, no client 10106, QQ not installed 10107.
        if (shareAction != null) {
            errorCode = 10070;
        } else if (tencent == null) {
            errorCode = 10106;
        } else if (!tencent.isQQInstalled(AppSDK.getInstance().getActContext())) {
            errorCode = 10107;
        } else {
            // The pending state is set before shareToQQ, so finishShare finds it however the share
            // ends, including through the catch below.
            shareAction = action;
            shareReply = reply;
            try {
                tencent.shareToQQ(AppSDK.getInstance().getActContext(), params, shareListener);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                finishShare(10036);
            }
            // No reply is sent on this path; it comes later from finishShare.
            return;
        }
        replyActionErrorToNative(reply, action.getTag(), errorCode, StrUtils.getString(errorCode));
    }

    private void finishShare(int errorCode) {
        // The pending action is read and cleared before replying, so a reply handler can start a
        // new share; an answer that arrives with nothing pending is dropped.
        Action action = shareAction;
        shareAction = null;
        if (action == null) {
            return;
        }
        if (errorCode == 0) {
            // The reply keeps the request's tag, so the requester can match it to its request.
            replyActionNativeSuccess(shareReply, action.getTag());
        } else {
            replyActionErrorToNative(shareReply, action.getTag(), errorCode, StrUtils.getString(errorCode));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, whatever its request code, is passed to
        // Tencent.onActivityResultData with shareListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Never consumes a key, so the activity's own handling still runs unless another callback
        // claims the key.
        return false;
    }

    @Override
    public void onDestroy() {
    }
}
