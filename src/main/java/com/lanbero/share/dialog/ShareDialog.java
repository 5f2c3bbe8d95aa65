/*
 * Shows a share dialog offering WeChat and QQ, and turns a click on one of them into an outgoing
 * share Action. The constructor stores the incoming Action, records the screen orientation, reads
 * caller overrides from the action's extra and picks one random share entry from the SDK share
 * config. onCreate then inflates and sizes the layout, and initView wires the click listener and
 * calls showView to decide which buttons are visible. A platform click dispatches on shareWay to
 * one of six builders. Each builder fills a parameter map, letting a caller value win over the
 * shareInfo value, and sends it through AppSDK.sendActionFromNative before the dialog is
 * dismissed. Closing, a missing config and missing apps are reported through ShareActionResponse
 * as error replies on the original action.
 */
package com.lanbero.share.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.network.listener.OnDownloadListener;
import com.lanbero.gamesdk.common.utils.HTLogUtils;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;
import com.lanbero.share.R;
import com.lanbero.share.ShareActionResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * onCreate makes the dialog non-cancelable, so it closes through the click listener or the delayed
 * dismiss runnables posted on the handler.
 */
public class ShareDialog extends Dialog {
    /*
        $ share_dialog.xml
     */
    private TextView textView4;
    private TextView textView6;
    private ImageView backImg;  // 返回键
    private ImageView closeImg;  // 关闭键
    private TextView backView;  // 返回键TextView
    private ImageView weChat;   // 微信图标
    private ImageView QQ;       // QQ图标


    /**
     * One listener serves all six clickable views and tells them apart by view id. The three id
     * checks are separate ifs, but each id matches only one branch.
     */
    private View.OnClickListener clickListener;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * dialog. It runs the one-second delayed dismiss that follows an error reply.
     */
    private final Handler handler;

    /**
     * The Action that opened the dialog. Its action and tag address every error reply, so
     * initShareConfig sets it before any reply can be sent.
     */
    private Action currentAction = null;
    // Landscape = 横向
    private boolean landscape = false;
    /**
     * Mini-program ids and paths from the action's extra. The mini-program builders put them into
     * the params as they are, with no shareInfo fallback, so they stay null when the caller omits
     * them.
     */
    private String shareWechatId = null;
    private String shareWechatPath = null;
    private String shareQqAppId = null;
    private String shareQqPath = null;
    /**
     * Key passed to getShareInfo to choose which list of share entries the config returns.
     */
    private String shareTypeNameEn = null;
    /**
     * One entry chosen at random from the config list. Every builder reads its default texts,
     * links and local image paths from it.
     */
    private Map<String, Object> shareInfo = null;        // 分享信息
    private ArrayList<ShareItemData> shareItemList = null;   // 显示分享Item List
    /**
     * Platform codes for showView, where 1 shows WeChat and 2 shows QQ. They are held as Double
     * and truncated with intValue, so 1.0 gives 1.
     */
    private ArrayList<Double> shareTo = null;
    /**
     * Copied from shareInfo and left at 0 when absent. For 0 or any value other than 1 to 3,
     * neither wechatShare nor qqShare sends anything, though the click still dismisses the dialog.
     */
    private int shareWay = 0;

    /**
     * Path of the caller's image after it is re-saved as a PNG. When both this and
     * customShareImgUrl are set, every builder uses this one.
     */
    private String customImagePath = null;
    private String shareCustomTitle = null;
    private String customWebpageUrl = null;
    private String customShareDescription = null;
    private String customShareLinkUrl = null;
    /**
     * Holds the local file path of the downloaded shareImgUrl image, not the URL. It is set only
     * in the download's onComplete; before that, or if the download fails, the builders fall back
     * to the shareInfo image.
     */
    private String customShareImgUrl = null;
    private int customMiniprogramType = -1;
    private int customDisableForward = -1;
    private int customWithShareTicket = -1;
    private int customScene = -1;
    private String customFrom = null;

    /*
        分享显示Item所需要的数据
     */
    public static class ShareItemData {
        private int shareType = 0;
    }

    /**
     * clickListener is built here but attached only in initView. initShareConfig runs here, so
     * currentAction is set before onCreate or any click can send an error reply.
     */
    public ShareDialog(Action action) {
        super(AppSDK.getInstance().getActContext(), R.style.BottomDialog);
        this.handler = new Handler();

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the close image and the back text report the close as an error on the
                // original action, then dismiss.
                if (v.getId() == R.id.closeImg || v.getId() == R.id.backView) {
                    HTLogUtils.htlogShareCloseClick(v.getId() == R.id.closeImg ? "click_close" : "click_back", ShareActionResponse.getInstance());
                    // 关闭Dialog的错误回调
                    ShareActionResponse.getInstance().replyActionError(currentAction.action, currentAction.tag, 10017, StrUtils.getString(10017));
                    ShareDialog.this.dismiss();
                }
                // A share click sends the share action and dismisses at once; the dialog does not
                // wait for a share result.
                if (v.getId() == R.id.weChat || v.getId() == R.id.textView4) {
                    HTLogUtils.htlogWechatShareClick("click", ShareActionResponse.getInstance());
                    wechatShare();
                    ShareDialog.this.dismiss();
                }
                if (v.getId() == R.id.QQ || v.getId() == R.id.textView6) {
                    HTLogUtils.htlogQqShareClick("click", ShareActionResponse.getInstance());
                    qqShare();
                    ShareDialog.this.dismiss();
                }
            }
        };

        // Orientation is read only here. onCreate uses it to size the dialog, and isLandscape
        // returns this same value even after a rotation.
        getLandscape();     // 横竖屏
        initShareConfig(action);    // 初始化分享配置
    }

    /**
     * @description : 当微信与QQ都没有安装时调用, 回调错误后延时关闭Dialog
     * @method : dismissDialogNoShare
     * @param :
     * @return : void
     */
    private void dismissDialogNoShare(){
        // 分享没有安装QQ与微信的错误回调
        ShareActionResponse.getInstance().replyActionError(currentAction.action, currentAction.tag, 10104, StrUtils.getString(10104));
        // dismiss runs one second after the error reply, on the handler's looper.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShareDialog.this.dismiss();
            }
        }, 1000);
    }

    /**
     * @description : 判断是否屏幕是否为横向
     * @method : getLandscape
     * @param :
     * @return : void
     */
    private void getLandscape() {
        // True only for ORIENTATION_LANDSCAPE, so portrait and undefined orientations both count
        // as not landscape.
        this.landscape = AppSDK.getInstance().getActContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @description : 用于取随机数
     * @method : getRandom
     * @param : n
     * @return : int
     */
    private int getRandom(int n){
        // Math.random lies in [0,1), so the product truncates to 0..n-1. For n = 3 and a draw of
        // 0.72 it gives 2.16, cast to 2. initShareConfig calls it only with a non-empty list size.
        double result = Math.random() * n;
        return (int)result;
    }

    /**
     * @description : 初始化分享配置
     * @method : initShareConfig
     * @param : action
     * @return : void
     */
    private void initShareConfig(Action action) {
        // Set first so that the error replies below can use its action and tag.
        this.currentAction = action;

        Map<String, Object> extra = this.currentAction.extra;
        // Strings read from extra fall back to null when the caller does not pass them.
        this.shareTypeNameEn = SafeMap.transformTo(extra, "shareTypeNameEn", null);

        this.shareWechatId = SafeMap.transformTo(extra, "wechatId", null);
        this.shareWechatPath = SafeMap.transformTo(extra, "wechatPath", null);
        this.shareQqAppId = SafeMap.transformTo(extra, "qqAppId", null);
        this.shareQqPath = SafeMap.transformTo(extra, "qqPath", null);
        String imagePath = SafeMap.transformTo(extra, "imagePath", null);
        this.shareCustomTitle = SafeMap.transformTo(extra, "shareTitle", null);
        String shareImgUrl = SafeMap.transformTo(extra, "shareImgUrl", null);
        this.customWebpageUrl = SafeMap.transformTo(extra, "webpageUrl", null);
        this.customShareDescription = SafeMap.transformTo(extra, "shareDescription", null);
        this.customShareLinkUrl = SafeMap.transformTo(extra, "shareLinkUrl", null);
        // -1 marks a value the caller did not pass. The share methods then use the shareInfo value
        // or their own default. The same rule holds for the three lines below.
        this.customMiniprogramType = SafeMap.transformTo(extra, "miniprogramType", -1);
        this.customDisableForward = SafeMap.transformTo(extra, "disableForward", -1);
        this.customWithShareTicket = SafeMap.transformTo(extra, "withShareTicket", -1);
        this.customScene = SafeMap.transformTo(extra, "scene", -1);
        this.customFrom = SafeMap.transformTo(extra, "from", null);


        // customShareImgUrl is assigned only in onComplete. The other callbacks leave it null, so
        // a failed download falls back to the other image sources.
        if (shareImgUrl != null) {
            // 下载自定义分享图片, 文件名为链接的MD5
            String downloadDir = AppSDK.getInstance().getActContext().getExternalFilesDir(null).getAbsolutePath() + "/download/";
            // Naming the file by the MD5 of the URL gives the same URL the same file name every
            // time.
            String imageUrlMd5 = Utils.stringToMd5(shareImgUrl);
            Utils.downloadFile(shareImgUrl, downloadDir, imageUrlMd5, null, new OnDownloadListener() {
                @Override
                public void onStart(File file) {

                }

                @Override
                public void onProgress(File file, int progress) {

                }

                @Override
                public void onComplete(File file) {
                    // The path is rebuilt from the same directory and name that were passed to
                    // downloadFile, not taken from the callback's file.
                    customShareImgUrl = downloadDir + imageUrlMd5;
                }

                @Override
                public void onError(File file, Exception e) {

                }

                @Override
                public void onEnd(File file) {

                }
            });
        }

        // A failure to read or save the image sends an error reply but does not stop setup.
        // customImagePath then stays null, and the builders use the downloaded or shareInfo image.
        if (imagePath != null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // Naming the PNG by the action's timestamp gives each action its own file. The
                // stored path is whatever saveBitmapToFile returns.
                this.customImagePath = Utils.saveBitmapToFile(action.timestamp + ".png", bitmap);
            } catch (Exception e) {
                // 10112:读取保存图片失败
                ShareActionResponse.getInstance().replyActionError(action.action, action.tag, 10112, StrUtils.getString(10112));
            }
        }

        this.shareItemList = new ArrayList<ShareItemData>();
        ArrayList<Map<String, Object>> shareData = AppSDK.getInstance().getShareConfig().getShareInfo(this.shareTypeNameEn);      // shareTypeNameEn 分享类型的英文命名
        // With no entries, the method returns before shareInfo, shareTo and shareWay are set.
        // showView later therefore also replies with error 10105 and shows no platform buttons.
        if (shareData == null || shareData.size() <= 0) {
            // 10103:没有可用分享数据的错误回调
            ShareActionResponse.getInstance().replyActionError(action.action, action.tag, 10103, StrUtils.getString(10103));
            return;
        }
        // Picks an index from 0 to size-1 with equal chance, so with 3 entries each has a
        // one-in-three chance.
        int shareDataRandom = getRandom(shareData.size());
        this.shareInfo = shareData.get(shareDataRandom);      // 随机获取一条分享数据

        // A null entry also leaves shareTo and shareWay unset, with the same effect in showView as
        // an empty list.
        if (this.shareInfo == null) {
            return;
        }

        // This list alone decides which platform buttons showView may reveal.
        this.shareTo = SafeMap.transformTo(this.shareInfo, "shareTo", null);

        // 分享形式（1：图片形式 2：图文形式 3：小程序形式）
        this.shareWay = SafeMap.transformTo(this.shareInfo, "shareWay", 0);
    }

    /**
     * @description : 微信朋友圈点击事件
     * @method : wechatCircleShare
     * @param :
     * @return : void
     */
    // 待定
    private void wechatCircleShare() {
    }

    /**
     * @description : 微信点击事件
     * @method : wechatShare
     * @param :
     * @return : void
     */
    private void wechatShare() {
        // 分享形式（1：图片形式 2：图文形式 3：小程序形式）
        if (this.shareWay == 1) {
            // 微信纯图形式分享
            shareWechatImage();
        } else if (this.shareWay == 2) {
            // 微信图文形式分享
            shareWechatImageAndText();
        } else if (this.shareWay == 3) {
            //微信小程序形式分享
            shareWechatMiniProgram();
        }
    }

    /**
     * @description : QQ点击事件
     * @method : qqShare
     * @param :
     * @return : void
     */
    private void qqShare() {
        // 分享形式（1：图片形式 2：图文形式 3：小程序形式）
        if (this.shareWay == 1) {
            // QQ纯图形式分享
            shareQQImage();
        } else if (this.shareWay == 2) {
            // QQ图文形式分享
            shareQQImageAndText();
        } else if (this.shareWay == 3) {
            // QQ小程序形式分享
            shareQQMiniProgram();
        }
    }

    /**
     * @description : 微信纯图形式分享
     * @method : shareWechatImage
     * @param :
     * @return : void
     */
    private void shareWechatImage() {
        // Local path of the config image, used only when the caller supplied no image.
        String shareImageUrlLocal = SafeMap.transformTo(this.shareInfo,"shareImageUrlLocal", null);

        HashMap<String,Object> params = new HashMap();
        // Image order: customImagePath, then customShareImgUrl, then the shareInfo path. With only
        // a downloaded image, imagePath becomes the download directory plus the URL's MD5 name.
        if (this.customImagePath == null && this.customShareImgUrl == null) {
            params.put("imagePath",shareImageUrlLocal);
        } else {
            String str_imgPath = this.customImagePath == null ? this.customShareImgUrl : this.customImagePath;
            params.put("imagePath", str_imgPath);
        }
        // When the caller passes none, scene falls back to 0 and from to an empty string.
        if (this.customScene != -1) {
            params.put("scene", this.customScene);
        }
        else {
            params.put("scene", 0);
        }
        if (this.customFrom != null) {
            params.put("from", this.customFrom);
        }
        else {
            params.put("from", "");
        }

        // Each builder sends a new Action with its own name and the filled map; nothing comes back
        // to this dialog.
        Action action = new Action("wx-share-imgpath", 1, params);
        AppSDK.getInstance().sendActionFromNative(action);
    }

    /**
     * @description : 微信图文形式分享
     * @method : shareWechatImageAndText
     * @param :
     * @return : void
     */
    private void shareWechatImageAndText() {
        // These are the shareInfo defaults. Each is replaced below when the matching caller value
        // is non-null.
        String shareLinkUrl = SafeMap.transformTo(this.shareInfo, "shareLinkUrl", null);
        String shareTitle = SafeMap.transformTo(this.shareInfo, "shareTitle", null);
        String shareDescription = SafeMap.transformTo(this.shareInfo, "shareDescription", null);
        // The WeChat link card takes the thumbnail image from shareInfo, while the QQ link card
        // takes shareImageUrlLocal.
        String wechatImage = SafeMap.transformTo(this.shareInfo, "thumbnailUrlLocal", null);

        HashMap<String,Object> params = new HashMap();
        if (this.customShareLinkUrl != null) {
            params.put("url", this.customShareLinkUrl);
        }
        else {
            params.put("url", shareLinkUrl);
        }

        if (this.shareCustomTitle != null) {
            params.put("title", this.shareCustomTitle);
        }
        else {
            params.put("title", shareTitle);
        }

        if (this.customShareDescription != null) {
            params.put("desc", this.customShareDescription);
        }
        else {
            params.put("desc", shareDescription);
        }

        if (this.customScene != -1) {
            params.put("scene", this.customScene);
        }
        else {
            params.put("scene", 0);
        }

        if (this.customFrom != null) {
            params.put("from", this.customFrom);
        }
        else {
            params.put("from", "");
        }

        if (this.customImagePath == null && this.customShareImgUrl == null) {
            params.put("imagePath", wechatImage);
        }
        else {
            String str_imgPath = this.customImagePath == null ? this.customShareImgUrl : this.customImagePath;
            params.put("imagePath", str_imgPath);
        }

        Action action = new Action("wx-share-url-by-path", 1, params);
        AppSDK.getInstance().sendActionFromNative(action);
    }

    /**
     * @description : 微信小程序形式分享
     * @method : shareWechatMiniProgram
     * @param :
     * @return : void
     */
    private void shareWechatMiniProgram() {
        // Logs the whole chosen entry as JSON before reading it.
        Log.d("TAG", "shareWechatMiniProgram=" + Utils.mapToJson(this.shareInfo));
        String webpageUrl = SafeMap.transformTo(this.shareInfo, "webpageUrl", null);
        // The int fields fall back to 0 from shareInfo, and a caller value replaces them only when
        // it is not -1. For example, customMiniprogramType 2 with shareInfo 0 sends 2.
        int miniprogramType = SafeMap.transformTo(this.shareInfo, "miniprogramType", 0);
        String shareTitle = SafeMap.transformTo(this.shareInfo,"shareTitle", null);
        String previewUrlLocal = SafeMap.transformTo(this.shareInfo,"previewUrlLocal", null);
        String shareDescription = SafeMap.transformTo(this.shareInfo, "shareDescription", null);
        int disableForward = SafeMap.transformTo(this.shareInfo, "disableForward", 0);
        int withShareTicket = SafeMap.transformTo(this.shareInfo, "withShareTicket", 0);

        HashMap<String,Object> params = new HashMap();
        // userName and miniPath come only from the action's extra.
        params.put("userName", this.shareWechatId);
        params.put("miniPath", this.shareWechatPath);

        if (this.customWebpageUrl != null) {
            params.put("webpageUrl", this.customWebpageUrl);
        }
        else {
            params.put("webpageUrl", webpageUrl);
        }

        if (this.customMiniprogramType != -1) {
            params.put("miniprogramType", this.customMiniprogramType);
        }
        else {
            params.put("miniprogramType", miniprogramType);
        }

        if (this.shareCustomTitle != null) {
            params.put("title", this.shareCustomTitle);
        }
        else {
            params.put("title", shareTitle);
        }

        if (this.customFrom != null) {
            params.put("from", this.customFrom);
        }
        else {
            params.put("from", "");
        }

        // Same image order as the other builders, with previewUrlLocal as the last fallback.
        if (this.customImagePath == null && this.customShareImgUrl == null) {
            params.put("imagePath", previewUrlLocal);
        }
        else {
            String str_imgPath = this.customImagePath == null ? this.customShareImgUrl : this.customImagePath;
            params.put("imagePath", str_imgPath);
        }

        if (this.customShareDescription != null) {
            params.put("description", this.customShareDescription);
        }
        else {
            params.put("description", shareDescription);
        }

        // 0 is a real caller value here and overrides shareInfo; only -1 means not passed.
        if (this.customDisableForward != -1) {
            params.put("disableForward", this.customDisableForward);
        }
        else {
            params.put("disableForward", disableForward);
        }

        if (this.customWithShareTicket != -1) {
            params.put("withShareTicket", this.customWithShareTicket);
        }
        else {
            params.put("withShareTicket", withShareTicket);
        }

        Action action = new Action("wx-share-miniprogram", 1, params);
        AppSDK.getInstance().sendActionFromNative(action);
    }

    /**
     * @description : QQ纯图形式分享
     * @method : shareQQImage
     * @param :
     * @return : void
     */
    private void shareQQImage() {
        // The plain-image QQ share still sends a title and description alongside the image.
        String shareImageUrlLocal = SafeMap.transformTo(this.shareInfo, "shareImageUrlLocal", null);
        String shareDescription = SafeMap.transformTo(this.shareInfo, "shareDescription", null);
        String shareTitle = SafeMap.transformTo(this.shareInfo, "shareTitle", null);

        HashMap<String,Object> params = new HashMap();
        if (this.customImagePath == null && this.customShareImgUrl == null) {
            params.put("imagePath",shareImageUrlLocal);
        }
        else {
            String str_imgPath = this.customImagePath == null ? this.customShareImgUrl : this.customImagePath;
            params.put("imagePath", str_imgPath);
        }

        if (this.customShareDescription != null) {
            params.put("desc", this.customShareDescription);
        }
        else {
            params.put("desc", shareDescription);
        }

        if (this.shareCustomTitle != null) {
            params.put("title", this.shareCustomTitle);
        }
        else {
            params.put("title", shareTitle);
        }

        // Unlike the other five builders, this one fixes from and scene and does not read
        // customFrom or customScene.
        params.put("from", "");
        params.put("scene", 0);

        Action action = new Action("qq-image-share-by-path", 1, params);
        AppSDK.getInstance().sendActionFromNative(action);
    }

    /**
     * @description : QQ图文形式分享
     * @method : shareQQImageAndText
     * @param :
     * @return : void
     */
    private void shareQQImageAndText() {
        String shareLinkUrl = SafeMap.transformTo(this.shareInfo, "shareLinkUrl", null);
        String shareTitle = SafeMap.transformTo(this.shareInfo, "shareTitle", null);
        String shareDescription = SafeMap.transformTo(this.shareInfo, "shareDescription", null);
        // The QQ link card uses the full share image as its picture.
        String qqImage = SafeMap.transformTo(this.shareInfo, "shareImageUrlLocal", null);

        HashMap<String,Object> params = new HashMap();
        if (this.customShareLinkUrl != null) {
            params.put("url", this.customShareLinkUrl);
        }
        else {
            params.put("url", shareLinkUrl);
        }

        if (this.shareCustomTitle != null) {
            params.put("title", this.shareCustomTitle);
        }
        else {
            params.put("title", shareTitle);
        }

        if (this.customShareDescription != null) {
            params.put("desc", this.customShareDescription);
        }
        else {
            params.put("desc", shareDescription);
        }

        if (this.customScene != -1) {
            params.put("scene", this.customScene);
        }
        else {
            params.put("scene", 0);
        }

        if (this.customFrom != null) {
            params.put("from", this.customFrom);
        }
        else {
            params.put("from", "");
        }

        if (this.customImagePath == null && this.customShareImgUrl == null) {
            params.put("imagePath", qqImage);
        }
        else {
            String str_imgPath = this.customImagePath == null ? this.customShareImgUrl : this.customImagePath;
            params.put("imagePath", str_imgPath);
        }

        Action action = new Action("qq-share-url-by-path", 1, params);
        AppSDK.getInstance().sendActionFromNative(action);
    }

    /**
     * @description : QQ小程序形式分享
     * @method : shareQQMiniProgram
     * @param :
     * @return : void
     */
    private void shareQQMiniProgram() {
        // For QQ no mini-program type, forwarding or share-ticket fields are sent, only scene,
        // ids, texts and image.
        String webpageUrl = SafeMap.transformTo(this.shareInfo, "webpageUrl", null);
        String shareTitle = SafeMap.transformTo(this.shareInfo, "shareTitle", null);
        String previewUrlLocal = SafeMap.transformTo(this.shareInfo, "previewUrlLocal", null);
        String shareDescription = SafeMap.transformTo(this.shareInfo, "shareDescription", null);

        HashMap<String,Object> params = new HashMap();
        if (this.customScene != -1) {
            params.put("scene", this.customScene);
        }
        else {
            params.put("scene", 0);
        }
        // miniAppID and miniPath come only from the action's extra.
        params.put("miniAppID", this.shareQqAppId);
        params.put("miniPath", this.shareQqPath);

        if (this.customWebpageUrl != null) {
            params.put("webpageUrl", this.customWebpageUrl);
        }
        else {
            params.put("webpageUrl", webpageUrl);
        }

        if (this.shareCustomTitle != null) {
            params.put("title", this.shareCustomTitle);
        }
        else {
            params.put("title", shareTitle);
        }

        if (this.customImagePath == null && this.customShareImgUrl == null) {
            params.put("imagePath", previewUrlLocal);
        }
        else {
            String str_imgPath = this.customImagePath == null ? this.customShareImgUrl : this.customImagePath;
            params.put("imagePath", str_imgPath);
        }

        if (this.customShareDescription != null) {
            params.put("description", this.customShareDescription);
        }
        else {
            params.put("description", shareDescription);
        }

        if (this.customFrom != null) {
            params.put("from", this.customFrom);
        }
        else {
            params.put("from", "");
        }

        Action action = new Action("qq-share-miniprogram", 1, params);
        AppSDK.getInstance().sendActionFromNative(action);
    }

    /**
     * @description : 显示分享选项
     * @method : showView
     * @param :
     * @return : void
     */
    private void showView() {
        // All four views start hidden, so only platforms that are listed in shareTo and also
        // installed end up visible.
        this.textView4.setVisibility(View.GONE);
        this.weChat.setVisibility(View.GONE);
        this.QQ.setVisibility(View.GONE);
        this.textView6.setVisibility(View.GONE);

        // On this path the dialog stays open without platform buttons for one second, then
        // dismisses itself.
        if (this.shareTo == null || this.shareTo.size() <= 0) {
            // 10105:没有分享渠道配置的错误回调
            ShareActionResponse.getInstance().replyActionError(this.currentAction.action, this.currentAction.tag, 10105, StrUtils.getString(10105));
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShareDialog.this.dismiss();
                }
            }, 1000);
            return;
        }

        // Only lists of one or two entries are read; a longer list leaves every button hidden.
        if (this.shareTo.size() == 1) {
            // Codes other than 1 and 2 show nothing.
            int shareType = this.shareTo.get(0).intValue();
            if (shareType == 1) {
                Log.d("TAG", "Wechat Show !");
                this.textView4.setVisibility(View.VISIBLE);
                this.weChat.setVisibility(View.VISIBLE);
            } else if (shareType == 2) {
                Log.d("TAG", "QQ Show !");
                this.QQ.setVisibility(View.VISIBLE);
                this.textView6.setVisibility(View.VISIBLE);
            }
        } else if (this.shareTo.size() == 2) {
            // Both entries are applied in turn, so [1.0, 2.0] shows both platforms and [1.0, 1.0]
            // shows only WeChat.
            Iterator<Double> iterator = this.shareTo.iterator();
            while (iterator.hasNext()) {
                int shareType = iterator.next().intValue();
                Log.d("TAG", "shareType = " + shareType);
                if (shareType == 1){
                    Log.d("TAG", "Wechat Show");
                    this.textView4.setVisibility(View.VISIBLE);
                    this.weChat.setVisibility(View.VISIBLE);
                }
                else if(shareType == 2){
                    Log.d("TAG", "QQ Show");
                    this.QQ.setVisibility(View.VISIBLE);
                    this.textView6.setVisibility(View.VISIBLE);
                }
            }
        }

        // 如果没有安装QQ就不要显示QQ按键
        if (!AppSDK.getInstance().getShareConfig().isQQInstalled){
            // The install checks run after shareTo is applied, so a listed but uninstalled
            // platform stays hidden. If shareTo lists only QQ and QQ is missing, no button is
            // left.
            Log.d("TAG", "QQ not installed");
            this.QQ.setVisibility(View.GONE);
            this.textView6.setVisibility(View.GONE);
        }
        // 如果没有安装微信就不要显示微信按键
        if (!AppSDK.getInstance().getShareConfig().isWeChatInstalled){
            Log.d("TAG", "Wechat not installed");
            this.textView4.setVisibility(View.GONE);
            this.weChat.setVisibility(View.GONE);
        }
    }

    /**
     * @description : 初始化视图
     * @method : initView
     * @param :
     * @return : void
     */
    private void initView() {
        // Runs from onCreate after setContentView, because these lookups search the inflated
        // share_dialog layout.
        this.backImg = this.findViewById(R.id.backImg);
        this.closeImg = this.findViewById(R.id.closeImg);
        // backImg stays hidden; backView is the view wired to the back action.
        this.backImg.setVisibility(View.GONE);

        this.backView = this.findViewById(R.id.backView);

        this.weChat = this.findViewById(R.id.weChat);
        this.textView4 = this.findViewById(R.id.textView4);

        this.QQ = findViewById(R.id.QQ);
        this.textView6 = findViewById(R.id.textView6);

        // 设置QQ与QQ文字点击事件
        this.QQ.setOnClickListener(this.clickListener);
        this.textView6.setOnClickListener(this.clickListener);

        // 设置微信与微信文字点击事件
        this.weChat.setOnClickListener(this.clickListener);
        this.textView4.setOnClickListener(this.clickListener);

        // 设置关闭按键与文字点击事件
        this.closeImg.setOnClickListener(this.clickListener);
        this.backView.setOnClickListener(this.clickListener);

        // showView must run after the views are found, since it sets their visibility.
        showView();

        // 打开显示Dialog纪录
        HTLogUtils.htlogOpenShareClick(ShareActionResponse.getInstance());
    }

    /**
     * Returns the orientation captured in the constructor.
     */
    public boolean isLandscape() {
        return this.landscape;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside touches do not close the dialog, so every way out goes through
        // an explicit dismiss.
        setCancelable(false);

        // 如果QQ与微信都没有安装, 回调错误后关闭Dialog
        if (!AppSDK.getInstance().getShareConfig().isQQInstalled && !AppSDK.getInstance().getShareConfig().isWeChatInstalled){
            // Returning before setContentView leaves the dialog without its layout during the
            // one-second delay before dismissal.
            dismissDialogNoShare();
            return;
        }
        // Inflated with the activity context and no parent, then handed to the dialog.
        View viewLayout = LayoutInflater.from(AppSDK.getInstance().getActContext()).inflate(R.layout.share_dialog, null);
        this.setContentView(viewLayout);

        // The view's layout params are changed and set back on the view after setContentView.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) viewLayout.getLayoutParams();
        // In portrait the width is the screen width minus 32 dp and the window sits at the bottom
        // with a 16 dp margin. A 1080 px screen where dpToPixel(32) is 96 gives 984 px.
        if (!this.landscape) {
            // 设置Dialog长度
            params.width = AppSDK.getInstance().getActContext().getResources().getDisplayMetrics().widthPixels - Utils.dpToPixel(32);
            // 设置Dialog下边距
            params.bottomMargin = Utils.dpToPixel(16);

            viewLayout.setLayoutParams(params);
            getWindow().setGravity(Gravity.BOTTOM);
        } else {

            // 设置Dialog长度
            params.width = AppSDK.getInstance().getActContext().getResources().getDisplayMetrics().widthPixels / 2 - Utils.dpToPixel(32);
            // In landscape the width is half the screen width minus 32 dp, so 2400 / 2 - 96 = 1104
            // px, and the window gravity is not changed here.
            viewLayout.setLayoutParams(params);
        }

        // The window animation is set before initView runs.
        this.getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
        // 初始化视图
        initView();
    }
}
