/*
 * Connects ad requests from the script side to the ATSDK ad library and reports each outcome back
 * through SDKBridge.callJS. showAd and preloadAd read placementId from act.extra, look up its
 * AdData in the ad config to get the ad type and the ad id, then dispatch to the banner,
 * interstitial or rewarded-video handlers. Interstitial and rewarded preloads create an ad, load
 * it, and put it in cacheAdvView under its ad id once it loads. The show calls take that cached
 * ad, attach a new listener, load it again and show it when it reports ready. Banners use one
 * static view and listener pair plus a shared gravity; preload only computes the gravity, and show
 * builds and loads a new view. initAdvTopon initialises the SDK and empties the cache.
 */
package com.lanbero.gamesdk;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.beans.AdData;
import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StrUtils;
import com.lanbero.gamesdk.common.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the cache, the gravity and the current banner are shared by all
 * callers in the process.
 */
public class AdvBridge {

    private static final String TAG = "AdvBridge";
    /**
     * Shared by all banner calls. It stays -1 until a call supplies an area with a nonzero width
     * and height.
     */
    private static int gravity = -1;
    /**
     * Maps an ad id (the value returned by getAdvId, not the placement id) to a loaded
     * ATInterstitial or ATRewardVideoAd. Entries are added only by a successful preload load. The
     * show methods leave them in place, so only cleanCacheAdv and initAdvTopon empty it.
     */
    private static final HashMap<String, Object> cacheAdvView = new HashMap<>();

    /**
     * The listener of the newest showBannerAd call. Its onBannerLoaded compares itself against
     * this field so that loads of replaced banners are dropped.
     */
    public static ATBannerListener listener = null;
    /**
     * The single banner view. It is replaced on every showBannerAd call and is the view that
     * hideBannerAd removes.
     */
    public static ATBannerView bannerView = null;

    /**
     * Axis-aligned box whose hit test is half-open. getPosInArea uses four of these to split the
     * screen into quadrants.
     */
    static class Rectangle {
        public void setBounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int x;
        public int y;
        public int width;
        public int height;

        /**
         * A point on the left or top edge counts as inside, and a point on the right or bottom
         * edge does not. Example: for bounds (0,0,540,960), contains(539,0) is true and
         * contains(540,0) is false.
         */
        public boolean contains(int x, int y) {
            if (x >= this.x && x < (this.x + this.width) && y >= this.y &&
                    y < (this.y + this.height))
                return true;
            else
                return false;
        }

        public int getCenterX() {
            return (x + width) / 2;
        }

        public int getCenterY() {
            return (y + height) / 2;
        }

        //向四周扩展: x、y 分别减去 h、v, width、height 分别加上两倍的 h、v
        void grow(int h, int v) {
            // Example: for bounds (100,100,50,20), grow(10,5) gives x 90, y 95, width 70 and
            // height 30.
            x -= h;
            y -= v;
            width += h * 2;
            height += v * 2;
        }

        boolean intersects(Rectangle r) {
            return x >= r.x && x < (r.x + r.width) && y >= r.y &&
                    y < (r.y + r.height);
        }
    }

    /**
     * 根据区域两个角点所在的屏幕象限获取横幅的 Gravity
     * @param lp 左上角
     * @param rp 右下角
     * @return
     */
    public static int getPosInArea(Point lp, Point rp) {
        // lp must be the top-left corner and rp the bottom-right, which is how showBannerAd and
        // preloadBannerAd build them from left, top, width and height.
        int ml = lp.x;
        int mt = lp.y;
        int mr = rp.x;
        int mb = rp.y;

        Point size = new Point();
        // getRealSize reports the full display size, including system decoration areas. AppSDK
        // must already hold the current activity, or this call has nothing to measure.
        AppSDK.getInstance().getActContext().getWindowManager().getDefaultDisplay().getRealSize(size);
        int sw = size.x;
        int sh = size.y;

        Rectangle tlm = new Rectangle();
        // Each box starts at the screen midpoint, and its width and height are the full screen
        // size, so the right and bottom boxes reach past the screen edge. Example on 1080x1920:
        // the midpoint is 540 by 960, and a point at x 540 falls in a right-hand box.
        tlm.setBounds(0, 0, sw >> 1, sh >> 1);
        Rectangle trm = new Rectangle();
        trm.setBounds(sw >> 1, 0, sw, sh >> 1);
        Rectangle blm = new Rectangle();
        blm.setBounds(0, sh >> 1, sw >> 1, sh);
        Rectangle brm = new Rectangle();
        brm.setBounds(sw >> 1, sh >> 1, sw, sh);

        // Each corner adds 1 to exactly one counter. A corner adds nothing when it lies outside
        // all four boxes, for example at a negative x or y.
        int l = 0, r = 0, t = 0, b = 0;
        // The first corner is tested against tlm, trm, blm and brm in that order, adding to l, r,
        // b and t in turn. The else-if chain stops at the first box that matches.
        if (tlm.contains(ml, mt)) {
            l += 1;
        } else if (trm.contains(ml, mt)) {
            r += 1;
        } else if (blm.contains(ml, mt)) {
            b += 1;
        } else if (brm.contains(ml, mt)) {
            t += 1;
        }

        // The second corner goes through the same tests. Both corners can land in one box, which
        // makes a counter reach 2.
        if (tlm.contains(mr, mb)) {
            l += 1;
        } else if (trm.contains(mr, mb)) {
            r += 1;
        } else if (blm.contains(mr, mb)) {
            b += 1;
        } else if (brm.contains(mr, mb)) {
            t += 1;
        }

        // The branches are tried in this order. Both corners in one top quadrant give the l+r
        // branch, and both in one bottom quadrant the b+t branch; the side branches need one
        // corner in each half. Example on a 1080x1920 screen with left 100, top
        // 1700, width 800 and height 200: corner (100,1700) lands in blm, so b is 1. Corner
        // (900,1900) lands in brm, so t is 1. b+t is 2, which gives Gravity.BOTTOM.
        if (l + r == 2) {
            return Gravity.CENTER_VERTICAL | Gravity.TOP;
        } else if (l == 1 && b == 1) {
            // One corner in tlm and the other in blm. Example on 1080x1920 with left 0, top 100,
            // width 300 and height 1200: (0,100) is in tlm and (300,1300) is in blm, giving l 1
            // and b 1.
            return Gravity.CENTER_VERTICAL | Gravity.LEFT;
        } else if (r == 1 && t == 1) {
            // One corner in trm and the other in brm. Example with left 800, top 100, width 200
            // and height 1200: (800,100) is in trm and (1000,1300) is in brm, giving r 1 and t 1.
            return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        } else if (b + t == 2) {
            return Gravity.BOTTOM;
        }

        // Fallback for diagonal areas and for corners outside every box. Example: a full-screen
        // area 0,0,1080,1920 puts (0,0) in tlm and (1080,1920) in brm, so l is 1, t is 1, and no
        // branch matches.
        return Gravity.CENTER_VERTICAL | Gravity.TOP;
    }

    /**
     * 展示横幅广告
     * @param act
     */
    public static void showBannerAd(Action act) {
        // A null action returns before anything is sent to the script side.
        if (act == null) {
            return;
        }
        // The area keys are read from act.extra itself. preloadBannerAd reads them from a nested
        // "extra" map instead.
        Map<String, Object> data = act.extra;
        String pid = SafeMap.transformTo(data, "placementId", null);
        // When either the placement id or its configured ad id is missing, the method returns
        // without sending any reply.
        String adid = getAdvId(pid);
        if (pid == null || adid == null) {
            return;
        }

        HashMap<String, Object> map = new HashMap<>();
        Action action  = new Action(act.action, 2, map);
        action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
        map.put("errCode", action.meta.errCode);

        // A missing key yields 0, and a zero width or height leaves gravity untouched.
        int left = SafeMap.transformTo(data, "left", 0);
        int top = SafeMap.transformTo(data, "top", 0);
        int width = SafeMap.transformTo(data, "width", 0);
        int height = SafeMap.transformTo(data, "height", 0);

        // The area only counts when its width and height are nonzero. A banner without one keeps
        // whatever gravity an earlier preloadBannerAd or showBannerAd left in the static field.
        if (width != 0 && height != 0) {
            gravity = getPosInArea(new Point(left, top), new Point(left+width, top+height));
        }
        // listener and bannerView are static, so each call replaces the previous pair. The
        // previous banner is taken down first, so hideBannerAd finds the only one attached.
        if (bannerView != null) {
            // The removal is posted to the UI thread and runs later. The old view is passed in
            // explicitly, so reassigning the static field below does not change which view gets
            // removed.
            removeBannerView(AppSDK.getInstance().getActContext(), bannerView);
        }
        // Each callback replies under act.tag with its own callbackName and the placement id.
        listener = new ATBannerListener() {
            @Override
            public void onBannerLoaded() {
                // A load of a replaced banner is dropped: only the latest listener attaches.
                if (listener != this) {
                    return;
                }
                // Passing the listener check means no later showBannerAd has run. The static
                // bannerView is therefore the view this same call created and attached this
                // listener to.
                bannerView.setVisibility(View.VISIBLE);
                ((ViewGroup) (AppSDK.getInstance().getActContext().getWindow().getDecorView())).addView(bannerView);
            }

            @Override
            public void onBannerFailed(AdError adError) {
                // The error is turned into JSON, then Base64, and sent as param.
                HashMap<String, Object> map = new HashMap<>();
                map.put("callbackName", "onAdFailed");
                map.put("placementId", pid);
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                map.put("param", encode);
                Action action  = new Action(act.action, act.tag, map);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                map.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onBannerClicked(ATAdInfo atAdInfo) {
                // The click, show, close and auto-refresh callbacks differ only in callbackName.
                // Each builds a fresh map, so no key carries over from one send to the next.
                HashMap<String, Object> map = new HashMap<>();
                map.put("callbackName", "onBannerClicked");
                map.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, map);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                map.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onBannerShow(ATAdInfo atAdInfo) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("callbackName", "onBannerShow");
                map.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, map);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                map.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onBannerClose(ATAdInfo atAdInfo) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("callbackName", "onBannerClose");
                map.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, map);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                map.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onBannerAutoRefreshed(ATAdInfo atAdInfo) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("callbackName", "onBannerAutoRefreshed");
                map.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, map);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                map.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onBannerAutoRefreshFail(AdError adError) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("callbackName", "onBannerAutoRefreshFail");
                map.put("placementId", pid);
                // An auto-refresh failure carries its error the same way as a load failure, as
                // Base64 of the error's JSON.
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                map.put("param", encode);
                Action action  = new Action(act.action, act.tag, map);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                map.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }
        };
        // The banner always spans the full display width, whatever width the caller's area gave.
        int WidthPixels = AppSDK.getInstance().getActContext().getResources().getDisplayMetrics().widthPixels;
        bannerView = new ATBannerView(AppSDK.getInstance().getActContext());
        // The height is a quarter of the width, truncated after float division. Example: width
        // 1080 gives 270, and width 1079 gives 269.
        int h = (int)(WidthPixels/4.0f);
        // When gravity is still -1, this matches FrameLayout.LayoutParams' unspecified gravity, so
        // no placement is requested.
        bannerView.setLayoutParams(new FrameLayout.LayoutParams(WidthPixels, h, gravity));
        bannerView.setPlacementId(adid);
        bannerView.setBannerAdListener(listener);
        // Loading is asynchronous. The view joins the decor view only when onBannerLoaded fires
        // for this listener.
        bannerView.loadAd();
    }

    /**
     * Posts SDKBridge.hideLoading to the UI thread of the given activity.
     */
    private static void hideLoading(Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKBridge.hideLoading();
            }
        });
    }

    /**
     * 清理缓存
     */
    public static void cleanCacheAdv() {
        // After this, the show methods find nothing and do nothing until a preload loads the ad
        // again.
        cacheAdvView.clear();
    }

    /**
     * Sets up the ad SDK from the AppSDK config, then resets the ad cache and asks the ad config
     * to request its data.
     */
    public static void initAdvTopon() {
        // Initialisation needs both TopOnAppID and TopOnAppKey. If either is null the SDK setup is
        // skipped, but the cache is still cleared and the config is still requested.
        if (AppSDK.getInstance().getAppSDKConfig().TopOnAppID != null &&
                AppSDK.getInstance().getAppSDKConfig().TopOnAppKey != null) {
            ATSDK.init(AppSDK.getInstance().getActContext(), AppSDK.getInstance().getAppSDKConfig().TopOnAppID, AppSDK.getInstance().getAppSDKConfig().TopOnAppKey);
            // The debug flag turns on network logging, and it also runs integrationChecking
            // against the application context.
            ATSDK.setNetworkLogDebug(AppSDK.getInstance().getAppSDKConfig().TopOnDebug);
            if (AppSDK.getInstance().getAppSDKConfig().TopOnDebug) {
                ATSDK.integrationChecking(AppSDK.getInstance().getActContext().getApplicationContext());
            }
            Log.d(TAG, "TopOnSDK版本" +ATSDK.getSDKVersionName());

            // A sub-channel is applied only when a channel is also set.
            if (AppSDK.getInstance().getAppSDKConfig().TopOnChannel != null) {
                ATSDK.setChannel(AppSDK.getInstance().getAppSDKConfig().TopOnChannel);
                if (AppSDK.getInstance().getAppSDKConfig().SubTopOnChannel != null) {
                    ATSDK.setSubChannel(AppSDK.getInstance().getAppSDKConfig().SubTopOnChannel);
                }
            }
        }
        // Runs on every call, so re-initialising drops all ads loaded earlier.
        cacheAdvView.clear();
        AppSDK.getInstance().getAdConfig().requestAdConfig(null);
    }

    /**
     * The bannerView parameter shadows the static field, so the view removed is exactly the one
     * passed in. It is hidden first, then detached on the UI thread.
     */
    public static void removeBannerView(final Activity context, final ATBannerView bannerView) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerView.setVisibility(View.GONE);
                ((ViewGroup) (context.getWindow().getDecorView())).removeView(bannerView);
            }
        });
    }

    /**
     * Acts only on the static bannerView; adId plays no part. The parent check runs on the calling
     * thread, while the Runnable reads the static field when it runs on the UI thread.
     */
    public static void hideBannerAd(final Activity context, String adId) {
        if (bannerView != null && bannerView.getParent() != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) (context.getWindow().getDecorView())).removeView(bannerView);
                }
            });
        }
    }

    /**
     * 隐藏横幅广告
     * @param act
     */
    public static void hideBannerAd(Action act) {
        // A null action returns before any reply is sent.
        if (act == null) {
            return;
        }
        String pid = SafeMap.transformTo(act.extra, "placementId", null);
        String adid = getAdvId(pid);
        // Success replies under act.tag with only errCode. The view is removed asynchronously, so
        // the reply can reach the script side before the removal.
        if (pid != null && adid != null) {
            hideBannerAd(AppSDK.getInstance().getActContext(), adid);
            HashMap<String, Object> data = new HashMap<>();
            Action action  = new Action(act.action, act.tag, data);
            action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
            data.put("errCode", action.meta.errCode);
            SDKBridge.callJS(action);
        } else {
            // Reached when the placement id is absent, and also when the config has no ad id for
            // it. Both cases send the same onAdFailed message.
            HashMap<String, Object> data = new HashMap<>();
            data.put("callbackName", "onAdFailed");
            data.put("errMsg", "placementId 为空");
            Action action  = new Action(act.action, act.tag, data);
            action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
            data.put("errCode", action.meta.errCode);
            SDKBridge.callJS(action);
        }
    }

    /**
     * 展示插屏广告
     * @param context
     * @param adId
     * @param callback
     */
    public static void showInterstitialAd(final Activity context, String adId, final ATInterstitialListener callback) {
        // Looks up the cached interstitial by ad id, with null as the fallback. When
        // preloadInterstitialAd has not cached one, the method returns and callback never hears
        // anything.
        ATInterstitial interstitialAd = SafeMap.transformTo(cacheAdvView, adId, null);
        if (interstitialAd != null) {
            // Sets a new listener on the cached ad, then reloads it below. Showing follows from
            // this listener's loaded callback, not from the load call itself.
            interstitialAd.setAdListener(new ATInterstitialListener() {
                @Override
                public void onInterstitialAdLoaded() {
                    // show is called only when isAdReady() returns true. callback hears of the
                    // load either way.
                    if (interstitialAd.isAdReady()) {
                        interstitialAd.show(context);
                    }
                    if (callback != null) {
                        callback.onInterstitialAdLoaded();
                    }
                }

                @Override
                public void onInterstitialAdLoadFail(AdError adError) {
                    if (callback != null) {
                        callback.onInterstitialAdLoadFail(adError);
                    }
                }

                @Override
                public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdClicked(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdShow(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdClose(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdVideoStart(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdVideoEnd(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdVideoError(AdError adError) {
                    if (callback != null) {
                        callback.onInterstitialAdVideoError(adError);
                    }
                }
            });
            // The ad is loaded again even though it is already cached. The show happens only when
            // this load reports back.
            interstitialAd.load();
        }
    }

    /**
     * Script-side entry point. It resolves the placement to an ad id and forwards every
     * interstitial event as a callJS reply.
     */
    public static void showInterstitialAd(Action act) {
        if (act == null) {
            return;
        }
        String pid = SafeMap.transformTo(act.extra, "placementId", null);
        String adid = getAdvId(pid);
        // Missing ids end the call silently, with no reply.
        if (pid == null || adid == null) {
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        // One map and one action, using the fixed tag 2 rather than act.tag, are reused by every
        // callback below. callbackName is overwritten on each send, while keys such as param, once
        // set, stay in later sends.
        Action action = new Action(act.action, 2, data);
        action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
        data.put("errCode", action.meta.errCode);
        // The map carries both placementID, set here, and placementId, set by each callback.
        data.put("placementID", pid);

        // If nothing is cached for adid, none of these callbacks fire and the script side gets no
        // reply.
        showInterstitialAd(AppSDK.getInstance().getActContext(), adid, new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                data.put("callbackName", "onAdLoaded");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                data.put("callbackName", "onAdFailed");
                data.put("placementId", pid);
                // The error is sent as Base64 of its JSON, and the same JSON is logged in readable
                // form.
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                Log.d(TAG, "onInterstitialAdLoadFail : " + Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdClicked");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdShow");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdClose");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdVideoStart");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdVideoEnd");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                data.put("callbackName", "onInterstitialAdVideoError");
                data.put("placementId", pid);
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }
        });
    }

    /**
     * 展示激励视频广告
     * @param context
     * @param adId
     * @param rewardCallback
     */
    public static void showRewardVideo(final Activity context, String adId,
                                        final ATRewardVideoListener rewardCallback) {
        // Nothing cached under adId means no load, no show and no callback.
        final ATRewardVideoAd rewardVideoAd = SafeMap.transformTo(cacheAdvView, adId, null);
        if (rewardVideoAd == null) {
            return;
        }
        // Sets a new listener on the cached ad and loads it again. The ad is shown from
        // onRewardedVideoAdLoaded, and only when isAdReady() is true.
        rewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // show is called only when isAdReady() returns true. rewardCallback is told of
                // the load either way.
                if (rewardVideoAd.isAdReady()) {
                    rewardVideoAd.show(context);
                }
                if (rewardCallback != null) {
                    rewardCallback.onRewardedVideoAdLoaded();
                }
            }

            @Override
            public void onReward(ATAdInfo adInfo) {
                if (rewardCallback != null) {
                    rewardCallback.onReward(adInfo);
                }
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                if (rewardCallback != null) {
                    rewardCallback.onRewardedVideoAdFailed(adError);
                }
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                if (rewardCallback != null) {
                    rewardCallback.onRewardedVideoAdClosed(adInfo);
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                if (rewardCallback != null) {
                    rewardCallback.onRewardedVideoAdPlayStart(adInfo);
                }
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
                if (rewardCallback != null) {
                    rewardCallback.onRewardedVideoAdPlayEnd(adInfo);
                }
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                if (rewardCallback != null) {
                    rewardCallback.onRewardedVideoAdPlayFailed(adError, adInfo);
                }
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                if (rewardCallback != null) {
                    rewardCallback.onRewardedVideoAdPlayClicked(adInfo);
                }
            }
        });
        rewardVideoAd.load();
    }

    /**
     * Script-side entry point for rewarded video. It replies through callJS for each event of the
     * cached ad and logs each event name.
     */
    public static void showRewardVideo(Action act) {
        if (act == null) {
            return;
        }
        String pid = SafeMap.transformTo(act.extra, "placementId", null);
        String adid = getAdvId(pid);
        // Missing ids end the call silently, with no reply.
        if (pid == null || adid == null) {
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        // A single map and action with tag 2 serve every callback. placementId is set once here,
        // and only callbackName and param change between sends.
        Action action = new Action(act.action, 2, data);
        action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
        data.put("errCode", action.meta.errCode);
        data.put("placementId", pid);

        // Without a cached ad for adid, no callback runs and the script side hears nothing.
        showRewardVideo(AppSDK.getInstance().getActContext(), adid, new ATRewardVideoListener() {
            @Override
            public void onReward(ATAdInfo adInfo) {
                Log.d(TAG, "onReward");
                data.put("callbackName", "onReward");
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Log.d(TAG, "onRewardedVideoAdLoaded");
                data.put("callbackName", "onRewardedVideoAdLoaded");
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                Log.d(TAG, "onRewardedVideoAdFailed");
                data.put("callbackName", "onRewardedVideoAdFailed");
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                Log.d(TAG, "onRewardedVideoAdClosed");
                data.put("callbackName", "onRewardedVideoAdClosed");
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                Log.d(TAG, "onRewardedVideoAdPlayStart");
                data.put("callbackName", "onRewardedVideoAdPlayStart");
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
                Log.d(TAG, "onRewardedVideoAdPlayEnd");
                data.put("callbackName", "onRewardedVideoAdPlayEnd");
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                Log.d(TAG, "onRewardedVideoAdPlayFailed");
                data.put("callbackName", "onRewardedVideoAdPlayFailed");
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                Log.d(TAG, "onRewardedVideoAdPlayClicked");
                data.put("callbackName", "onRewardedVideoAdPlayClicked");
                SDKBridge.callJS(action);
            }
        });
    }

    /**
     * Returns the configured show type for a placement id. It returns null when the ad config, its
     * AdData map, pid or the entry is missing, and showAd and preloadAd treat that as an unknown
     * type.
     */
    private static String getAdvType(String pid) {
        if (AppSDK.getInstance().getAdConfig() != null &&
            AppSDK.getInstance().getAdConfig().getAdDataMap() != null &&
            pid != null) {
            AdData adData = AppSDK.getInstance().getAdConfig().getAdDataMap().get(pid);
            if (adData != null) {
                return adData.getAdShowTp();
            }
        }
        return null;
    }

    /**
     * Resolves a placement id to the ad id used as the ATSDK placement and as the cacheAdvView
     * key, logging it on each hit. The null cases match getAdvType.
     */
    private static String getAdvId(String pid) {
        if (AppSDK.getInstance().getAdConfig() != null &&
                AppSDK.getInstance().getAdConfig().getAdDataMap() != null &&
                pid != null) {
            AdData adData = AppSDK.getInstance().getAdConfig().getAdDataMap().get(pid);
            if (adData != null) {
                Log.d(TAG, "广告ID:" + adData.getAppToponAdId());
                return adData.getAppToponAdId();
            }
        }
        return null;
    }

    /**
     * If an interstitial is already cached, callback is told it loaded at once, on the calling
     * thread, with no new load. Otherwise a new ad is created and loaded, and a failed load caches
     * nothing, so a later call tries again.
     */
    public static void preloadInterstitialAd(final Activity context, final String adId, final ATInterstitialListener callback) {
        ATInterstitial interstitialAd = SafeMap.transformTo(cacheAdvView, adId, null);
        if (interstitialAd != null) {
            if (callback != null) {
                callback.onInterstitialAdLoaded();
            }
        } else {
            final ATInterstitial newInterstitialAd = new ATInterstitial(context, adId);
            newInterstitialAd.setAdListener(new ATInterstitialListener() {
                @Override
                public void onInterstitialAdLoaded() {
                    // The ad is cached before callback runs, so a show triggered from inside the
                    // callback already finds it.
                    cacheAdvView.put(adId, newInterstitialAd);
                    if (callback != null) {
                        callback.onInterstitialAdLoaded();
                    }
                }

                @Override
                public void onInterstitialAdLoadFail(AdError adError) {
                    if (callback != null) {
                        callback.onInterstitialAdLoadFail(adError);
                    }
                }

                @Override
                public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdClicked(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdShow(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdClose(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdVideoStart(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                    if (callback != null) {
                        callback.onInterstitialAdVideoEnd(atAdInfo);
                    }
                }

                @Override
                public void onInterstitialAdVideoError(AdError adError) {
                    if (callback != null) {
                        callback.onInterstitialAdVideoError(adError);
                    }
                }
            });
            newInterstitialAd.load();
        }
    }

    /**
     * 预加载激励视频广告
     * @param context
     * @param adId
     * @param rewardCallback
     */
    public static void preloadRewardVideo(final Activity context, final String adId,
                                          final ATRewardVideoListener rewardCallback) {
        // Same flow as the interstitial preload: a cache hit reports loaded immediately, and a
        // cache miss creates a new ad and loads it.
        ATRewardVideoAd rewardVideoAd = SafeMap.transformTo(cacheAdvView, adId, null);
        if (rewardVideoAd != null) {
            if (rewardCallback != null) {
                rewardCallback.onRewardedVideoAdLoaded();
            }
        } else {
            final ATRewardVideoAd newRewardVideoAd = new ATRewardVideoAd(context, adId);
            newRewardVideoAd.setAdListener(new ATRewardVideoListener() {

                @Override
                public void onRewardedVideoAdLoaded() {
                    if (rewardCallback != null) {
                        rewardCallback.onRewardedVideoAdLoaded();
                    }
                    // Here the cache entry is written after rewardCallback returns. Code run
                    // inside that callback does not yet find the ad in cacheAdvView.
                    cacheAdvView.put(adId, newRewardVideoAd);
                }

                @Override
                public void onRewardedVideoAdFailed(AdError adError) {
                    if (rewardCallback != null) {
                        rewardCallback.onRewardedVideoAdFailed(adError);
                    }
                }

                @Override
                public void onReward(ATAdInfo adInfo) {
                    if (rewardCallback != null) {
                        rewardCallback.onReward(adInfo);
                    }
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                    if (rewardCallback != null) {
                        rewardCallback.onRewardedVideoAdClosed(adInfo);
                    }
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                    if (rewardCallback != null) {
                        rewardCallback.onRewardedVideoAdPlayStart(adInfo);
                    }
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
                    if (rewardCallback != null) {
                        rewardCallback.onRewardedVideoAdPlayEnd(adInfo);
                    }
                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                    if (rewardCallback != null) {
                        rewardCallback.onRewardedVideoAdPlayFailed(adError, adInfo);
                    }
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                    if (rewardCallback != null) {
                        rewardCallback.onRewardedVideoAdPlayClicked(adInfo);
                    }
                }
            });
            newRewardVideoAd.load();
        }
    }

    /**
     * 预加载横幅广告
     * @param act
     */
    public static void preloadBannerAd(Action act) {
        // A null action returns before anything is sent.
        if (act == null) {
            return;
        }
        Map<String, Object> data = act.extra;
        String pid = SafeMap.transformTo(data, "placementId", null);
        // The banner area comes from a map nested under "extra" inside act.extra.
        Map<String, Object> map = SafeMap.transformTo(data, "extra", null);

        int left = SafeMap.transformTo(map, "left", 0);
        int top = SafeMap.transformTo(map, "top", 0);
        int width = SafeMap.transformTo(map, "width", 0);
        int height = SafeMap.transformTo(map, "height", 0);

        // Unlike showBannerAd, this reads the coordinates from the nested "extra" map. It resets
        // gravity to -1 when the width or height is zero, and a later showBannerAd without a
        // usable area then uses that reset value.
        if (width != 0 && height != 0) {
            gravity = getPosInArea(new Point(left, top), new Point(left+width, top+height));
        } else {
            // Resetting to -1 means a later showBannerAd without its own area asks for no specific
            // gravity.
            gravity = -1;
        }

        // The reply reports onAdLoaded at once under act.tag. No banner is loaded here, and the
        // placement's ad id is never checked.
        HashMap<String, Object> apiMap = new HashMap<>();
        apiMap.put("callbackName", "onAdLoaded");
        apiMap.put("placementId", pid);

        Action action  = new Action(act.action, act.tag, apiMap);
        action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
        apiMap.put("errCode", action.meta.errCode);
        SDKBridge.callJS(action);
    }

    /**
     * 预加载激励视频广告
     * @param act
     */
    public static void preloadRewardVideo(Action act) {
        if (act == null) {
            return;
        }
        String pid = SafeMap.transformTo(act.extra, "placementId", null);
        String adid = getAdvId(pid);
        // Missing ids end the call silently, with no reply.
        if (pid == null || adid == null) {
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        // Tag 2 and one shared map are used for every callback, as in the show methods. Keys set
        // by one event stay in the map for later sends.
        Action action = new Action(act.action, 2, data);
        action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
        data.put("errCode", action.meta.errCode);
        data.put("placementID", pid);

        preloadRewardVideo(AppSDK.getInstance().getActContext(), adid, new ATRewardVideoListener() {
            @Override
            public void onReward(ATAdInfo adInfo) {
                data.put("callbackName", "onReward");
                data.put("placementId", pid);
                // The reward callback sends the ad info, as Base64 of its JSON, in param.
                data.put("param", Utils.codeBase64(Utils.objectToJson(adInfo)));
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                // On a cache hit this fires synchronously from within preloadRewardVideo, before
                // this method returns.
                data.put("callbackName", "onAdLoaded");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                data.put("callbackName", "onAdFailed");
                data.put("placementId", pid);
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
                data.put("callbackName", "onRewardedVideoAdClosed");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
                data.put("callbackName", "onRewardedVideoAdPlayStart");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo adInfo) {
                data.put("callbackName", "onRewardedVideoAdPlayEnd");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo adInfo) {
                data.put("callbackName", "onRewardedVideoAdPlayFailed");
                data.put("placementId", pid);
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo adInfo) {
                data.put("callbackName", "onRewardedVideoAdPlayClicked");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }
        });
    }

    /**
     * 预加载插屏广告
     * @param act
     */
    public static void preloadInterstitialAd(Action act) {
        if (act == null) {
            return;
        }
        String pid = SafeMap.transformTo(act.extra, "placementId", null);
        String adid = getAdvId(pid);
        // Missing ids end the call silently, with no reply.
        if (pid == null || adid == null) {
            return;
        }

        HashMap<String, Object> data = new HashMap<>();
        // One shared map and action with tag 2. placementID is set here, and each callback adds
        // placementId.
        Action action = new Action(act.action, 2, data);
        action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
        data.put("errCode", action.meta.errCode);
        data.put("placementID", pid);

        preloadInterstitialAd(AppSDK.getInstance().getActContext(), adid, new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                // On a cache hit this runs immediately, so the script side gets onAdLoaded before
                // this method returns.
                data.put("callbackName", "onAdLoaded");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                data.put("callbackName", "onAdFailed");
                data.put("placementId", pid);
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdClicked");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdShow");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdClose");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdVideoStart");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                data.put("callbackName", "onInterstitialAdVideoEnd");
                data.put("placementId", pid);
                SDKBridge.callJS(action);
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                data.put("callbackName", "onInterstitialAdVideoError");
                data.put("placementId", pid);
                String encode = Utils.codeBase64(Utils.objectToJson(adError));
                data.put("param", encode);
                SDKBridge.callJS(action);
            }
        });
    }

    /**
     * 预加载广告
     * @param act
     */
    public static void preloadAd(Action act) {
        // act must be non-null, because act.extra is read before any check.
        String pid = SafeMap.transformTo(act.extra, "placementId", null);
        // A missing placement id gets an onAdFailed reply under act.tag, carrying errMsg and
        // errCode.
        if (pid == null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("callbackName", "onAdFailed");
            data.put("errMsg", "placementId 为空");

            Action action  = new Action(act.action, act.tag, data);
            action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
            data.put("errCode", action.meta.errCode);
            SDKBridge.callJS(action);
            return;
        }
        // The type string comes from the placement's AdData, and a placement absent from the
        // config yields null.
        String advType = getAdvType(pid);
        if (advType != null) {
            Log.d(TAG, "预加载广告类型:" + advType);
            // Dispatches on the exact type string. A type that matches none of the five strings
            // sends no reply at all.
            if (advType.equals("reward_video")) {
                preloadRewardVideo(act);
            } else  if (advType.equals("interstitial")) {
                // The type handlers look up the placement id and the ad id again themselves, and
                // they return silently if the ad id is missing.
                preloadInterstitialAd(act);
            } else  if (advType.equals("banner")) {
                preloadBannerAd(act);
            } else  if (advType.equals("app_interstitial")) {
                // app_interstitial and app_native load nothing here. They only report onAdLoaded
                // with the placement id.
                HashMap<String, Object> data = new HashMap<>();
                data.put("callbackName", "onAdLoaded");
                data.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, data);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                data.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            } else  if (advType.equals("app_native")) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("callbackName", "onAdLoaded");
                data.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, data);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                data.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }
        } else {
            // No type is configured for the placement, so the reply is onAdFailed, carrying errMsg
            // and the placement id.
            HashMap<String, Object> data = new HashMap<>();
            data.put("callbackName", "onAdFailed");
            data.put("errMsg", "广告类型为空");
            data.put("placementId", pid);

            Action action  = new Action(act.action, act.tag, data);
            action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
            data.put("errCode", action.meta.errCode);
            SDKBridge.callJS(action);
        }
    }

    /**
     * 展示广告
     * @param act
     */
    public static void showAd(Action act) {
        // act must be non-null, because act.extra is read before any check.
        String pid = SafeMap.transformTo(act.extra, "placementId", null);
        if (pid == null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("callbackName", "onAdFailed");
            data.put("errMsg", "placementId 为空");

            Action action  = new Action(act.action, act.tag, data);
            action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
            data.put("errCode", action.meta.errCode);
            SDKBridge.callJS(action);
            return;
        }
        String advType = getAdvType(pid);
        if (advType != null) {
            Log.d(TAG, "展示广告类型:" + advType);
            if (advType.equals("reward_video")) {
                // Rewarded and interstitial shows need an ad that preloadAd has already cached
                // under the placement's ad id. Without one they send nothing.
                showRewardVideo(act);
            } else  if (advType.equals("interstitial")) {
                showInterstitialAd(act);
            } else  if (advType.equals("banner")) {
                // The banner show reads left, top, width and height from the top level of
                // act.extra, not from the nested map that preloadBannerAd uses.
                showBannerAd(act);
            } else  if (advType.equals("app_interstitial")) {
                // As in preloadAd, these two types only answer onAdLoaded and display nothing from
                // this class.
                HashMap<String, Object> data = new HashMap<>();
                data.put("callbackName", "onAdLoaded");
                data.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, data);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                data.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            } else  if (advType.equals("app_native")) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("callbackName", "onAdLoaded");
                data.put("placementId", pid);

                Action action  = new Action(act.action, act.tag, data);
                action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
                data.put("errCode", action.meta.errCode);
                SDKBridge.callJS(action);
            }
        } else {
            // Same reply as in preloadAd when no ad type is configured for the placement.
            HashMap<String, Object> data = new HashMap<>();
            data.put("callbackName", "onAdFailed");
            data.put("errMsg", "广告类型为空");
            data.put("placementId", pid);

            Action action  = new Action(act.action, act.tag, data);
            action.meta = new Action.ActionMeta(0, StrUtils.getString(0));
            data.put("errCode", action.meta.errCode);
            SDKBridge.callJS(action);
        }
    }

    /**
     * Plain mutable holder for an error's code and description, both as strings.
     */
    static class AdvError {
        String code;
        String desc;

        public AdvError(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
