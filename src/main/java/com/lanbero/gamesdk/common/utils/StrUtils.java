/*
 * Maps the result codes used in action replies to Chinese messages from a table filled once when
 * the class loads. Code 0 is the success text that ActionResponse puts into every success reply.
 * The 10xxx codes name failures such as a missing app, a busy request or a failed share.
 */
package com.lanbero.gamesdk.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The message for each result code.
 */
public class StrUtils {
    /**
     * Filled only in the static initializer and never written after, so later reads see a fixed
     * table.
     */
    private static final Map<Integer, String> messages = new HashMap<>();

    static {
        messages.put(0, "成功");
        messages.put(10009, "微信API未初始化或注册失败");
        messages.put(10010, "检查微信安装失败");
        messages.put(10011, "未安装微信");
        messages.put(10012, "打开小程序失败");
        messages.put(10013, "微信支付请求失败");
        messages.put(10014, "微信登录请求失败");
        messages.put(10017, "分享弹窗已关闭");
        messages.put(10020, "微信登录失败");
        messages.put(10025, "微信未及时返回结果");
        messages.put(10035, "没有可分享的图片");
        messages.put(10036, "分享请求失败");
        messages.put(10037, "分享已取消");
        messages.put(10038, "分享被拒绝");
        messages.put(10039, "分享发送失败");
        messages.put(10040, "小程序分享失败");
        messages.put(10041, "分享失败");
        messages.put(10042, "图片文件不存在");
        messages.put(10043, "存储权限被拒绝");
        messages.put(10045, "微信账号已被封禁");
        messages.put(10070, "同类请求正在进行中");
        messages.put(10084, "支付已取消");
        messages.put(10085, "支付失败");
        messages.put(10097, "已有分享正在进行中");
        messages.put(10103, "没有可用的分享数据");
        messages.put(10104, "未安装QQ和微信");
        messages.put(10105, "没有分享渠道配置或缩略图");
        messages.put(10106, "QQ API未初始化");
        messages.put(10107, "未安装QQ");
        messages.put(10112, "读取或保存图片失败");
    }

    public static String getString(int code) {
        String message = messages.get(code);
        // An unknown code still yields a message that carries the number: getString(12345) returns
        // 未知错误(12345).
        return message != null ? message : "未知错误(" + code + ")";
    }
}
