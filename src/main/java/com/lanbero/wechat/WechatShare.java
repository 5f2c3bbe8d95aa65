/*
 * Wraps a bitmap in a WeChat image message with a 150x150 thumbnail and passes it to the given
 * IWXAPI, returning the boolean that sendReq gives back.
 */
package com.lanbero.wechat;

import android.graphics.Bitmap;

import com.lanbero.gamesdk.common.logs.Log;
import com.lanbero.gamesdk.common.utils.Utils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Sends an image message to WeChat.
 */
public class WechatShare {
    private final IWXAPI wxAPI;

    public WechatShare(IWXAPI wxAPI) {
        this.wxAPI = wxAPI;
    }

    public boolean shareImage(Bitmap bitmap, int scene, String appId, String from) {
        Log.d("WechatShare", "shareImage appId=" + appId + " from=" + from);
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // The thumbnail is always scaled to exactly 150x150 with filtering, so a non-square bitmap
        // is stretched rather than cropped.
        msg.thumbData = Utils.bmpToByteArray(Bitmap.createScaledBitmap(bitmap, 150, 150, true), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the prefix plus the current millisecond time, so two shares started
        // in the same millisecond get the same value.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        return wxAPI.sendReq(req);
    }
}
