/*
 * Turns game share requests into native share requests and answers each one when its native reply
 * arrives. onAction renames a share action to its native form and dispatches it. onNativeAction
 * maps each native reply back to a game action name and passes it to nativeAction, which replies
 * success or error and clears the in-flight state. Only one share may be in flight at a time,
 * tracked by currentAction. A "user-share-by-view" request shows a ShareDialog, and a share made
 * while it shows is answered under the dialog's action, with the channel in "shareTo".
 */
package com.lanbero.share;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.share.dialog.ShareDialog;

import java.util.HashMap;
import java.util.Map;

public class ShareActionResponse extends ActionResponse {
    /**
     * Set from the dispatch of a native share until its reply is handled; while it is set, every
     * new share request is refused.
     */
    private Action currentAction = null;
    /**
     * The "user-share-by-view" action still waiting for an answer; cleared once it is answered, or
     * when a share starts while no dialog is showing.
     */
    private Action shareDlgAction = null;
    /**
     * Game action name of the share in flight, needed because both "wx-share-img" and
     * "wx-share-imgpath" produce the same WeChat reply.
     */
    private String currentActionString = null;
    private ShareDialog shareDialog = null;

    public ShareActionResponse() throws SingletonException {
    }

    /**
     * Returns null if the base-class lookup throws, instead of passing the exception on.
     */
    public static ShareActionResponse getInstance() {
        try {
            return getInstance(ShareActionResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * nativeAction is the game action name to answer with, and shareTo names the channel, which
     * only a dialog reply receives. A nonzero errCode in the reply's meta gives an error carrying
     * that code and message; a null meta or a zero code counts as success.
     */
    private void nativeAction(Action action, String nativeAction, String shareTo) {
        Log.d("TAG", "action="+ Utils.objectToJson(action));
        if (action.meta != null && action.meta.errCode != 0) {
            // While a dialog request is pending, the error goes to the dialog's action and tag
            // instead of the share's, and the dialog request is closed.
            if (shareDlgAction != null && shareDlgAction.action.equals("user-share-by-view")) {
                replyActionError(shareDlgAction.action, shareDlgAction.getTag(), action.meta.errCode, action.meta.errMsg);
                shareDlgAction = null;
            } else {
                replyActionError(nativeAction, action.getTag(), action.meta.errCode, action.meta.errMsg);
            }

        } else {
            // Example: with the dialog open, a successful "native-reply-qq-share-image" answers
            // "user-share-by-view" with success and shareTo "QQImage".
            if (shareDlgAction != null && shareDlgAction.action.equals("user-share-by-view")) {
                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("shareTo", shareTo);
                replyActionSuccess(shareDlgAction.action, shareDlgAction.getTag(), extraParams);
                shareDlgAction = null;
            } else {
                replyActionSuccess(nativeAction, action.getTag());
            }
        }
        // Frees the single in-flight slot on both success and error, so the next share request is
        // accepted.
        currentAction = null;
    }

    private void onActionShare(Action action, String nativeAction) {
        // A second share sent before the first reply is refused with error 10097 and its text from
        // StrUtils, and the first share is left untouched.
        if (currentAction != null) {
            Log.d("TAG", "currentAction.action="+currentAction.action);
            replyActionError(action.action, action.getTag(), 10097, StrUtils.getString(10097));
            return;
        }
        // Only a share sent while the dialog shows is the dialog's; any other is answered itself.
        if (shareDialog == null || !shareDialog.isShowing()) {
            shareDlgAction = null;
        }
        currentAction = action;
        // keep the original action name; the WeChat share reply answers with it
        currentActionString = action.action;
        // Renames the action in place before dispatch; the later answer uses the tag of the native
        // reply action.
        action.action = nativeAction;
        ActionCenter.getInstance().dispatchActionToNativeResponses(action);
    }

    private void onActionShareShowDialog(Action action) {
        // Replacing a dialog sends no reply to the earlier dialog action; shareDlgAction is simply
        // overwritten below.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }

        shareDialog = new ShareDialog(action);
        shareDialog.show();

        shareDlgAction = action;
    }

    /**
     * The action argument is unused; the share config request is made with null.
     */
    private void requestShareData(Action action) {
        AppSDK.getInstance().getShareConfig().requestShareData(null);
    }

    @Override
    public void onAction(Action action) {
        // Action names not listed here get no reply.
        switch (action.action) {
            case "wx-share-url-by-path":
                onActionShare(action, "native-wx-share-url-req");
                break;
            case "qq-share-url-by-path":
                onActionShare(action, "native-qq-share-url-req");
                break;
            case "qq-image-share-by-path":
                onActionShare(action, "native-qq-share-image");
                break;
            case "wx-share-img":
                onActionShare(action, "native-wx-share-img");
                break;
            case "wx-share-imgpath":
                onActionShare(action, "native-wx-share-img-by-path");
                break;

            case "wx-share-miniprogram":
                onActionShare(action, "native-wx-share-miniprogram-req");
                break;

            case "qq-share-miniprogram":
                onActionShare(action, "native-qq-share-mini-program-req");
                break;

            case "user-share-by-view":
                onActionShareShowDialog(action);
                break;
        }
    }

    @Override
    public void onNativeAction(Action action) {
        switch (action.action) {
            case "native-game-init":
                requestShareData(action);
                break;
            case "native-reply-wx-share":
                // Uses the stored name because this one reply serves two game actions; every other
                // reply maps to a fixed name.
                nativeAction(action, currentActionString, "WechatImage");
                break;
            case "native-wx-share-url-reply":
                nativeAction(action, "wx-share-url-by-path", "WechatImageAndText");
                break;
            case "native-reply-qq-share-image":
                nativeAction(action, "qq-image-share-by-path", "QQImage");
                break;
            case "native-qq-share-url-reply":
                nativeAction(action, "qq-share-url-by-path", "QQImageAndText");
                break;
            case "native-wx-share-miniprogram-reply":
                nativeAction(action, "wx-share-miniprogram", "WechatMiniProgram");
                break;
            case "native-qq-share-mini-program-reply":
                nativeAction(action, "qq-share-miniprogram", "QQMiniProgram");
                break;
        }
    }

    @Override
    public void registerAction() {
        // Game requests, native replies and the game-init event all reach this one instance, so
        // the same fields track both sides of a share.
        ShareActionResponse shareActionResponse = ShareActionResponse.getInstance();
        ActionCenter.getInstance().addAction("qq-image-share-by-path", shareActionResponse);
        ActionCenter.getInstance().addAction("wx-share-img", shareActionResponse);
        ActionCenter.getInstance().addAction("wx-share-imgpath", shareActionResponse);
        ActionCenter.getInstance().addAction("qq-share-miniprogram", shareActionResponse);
        ActionCenter.getInstance().addAction("wx-share-miniprogram", shareActionResponse);
        ActionCenter.getInstance().addAction("wx-share-url-by-path", shareActionResponse);
        ActionCenter.getInstance().addAction("qq-share-url-by-path", shareActionResponse);
        ActionCenter.getInstance().addAction("user-share-by-view", shareActionResponse);

        ActionCenter.getInstance().addAction("native-reply-qq-share-image", shareActionResponse);
        ActionCenter.getInstance().addAction("native-reply-wx-share", shareActionResponse);
        ActionCenter.getInstance().addAction("native-qq-share-mini-program-reply", shareActionResponse);
        ActionCenter.getInstance().addAction("native-qq-share-url-reply", shareActionResponse);
        ActionCenter.getInstance().addAction("native-wx-share-miniprogram-reply", shareActionResponse);
        ActionCenter.getInstance().addAction("native-wx-share-url-reply", shareActionResponse);

        ActionCenter.getInstance().addAction("native-game-init", shareActionResponse);
    }

}
