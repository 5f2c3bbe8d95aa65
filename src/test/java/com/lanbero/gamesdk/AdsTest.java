/*
 * Drives ad actions the way the page would and checks the ordered callback names the page receives
 * for rewarded, interstitial, banner and app-interstitial placements, plus the failure replies.
 * The banner tests also check where the banner view is attached and which gravity its requested
 * area produces. They rely on launch, send and the recorded replies from SdkTestBase, and on the
 * static bannerView and listener that AdvBridge exposes.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.anythink.banner.api.ATBannerListener;
import com.anythink.banner.api.ATBannerView;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AdsTest extends SdkTestBase {

    /**
     * Turns every reply under the action, oldest first, into its extra.callbackName, so each
     * assertion checks the whole sequence and its order; a reply lacking extra or callbackName
     * makes this throw.
     */
    private static List<String> callbacks(String action) {
        return replies(action).stream()
                .map(r -> r.getAsJsonObject("extra").get("callbackName").getAsString())
                .collect(Collectors.toList());
    }

    @Test
    public void rewardedVideoLoadsThenShowsAndRewards() {
        launch(false, false);
        send("{\"action\":\"preload-ad\",\"tag\":4,\"extra\":{\"placementId\":\"reward_1\"}}");
        // A preload answers with exactly one callback.
        assertEquals(List.of("onAdLoaded"), callbacks("preload-ad"));
        send("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"reward_1\"}}");
        // Showing a rewarded video ends with a fresh load callback after the close, so the
        // placement is ready again.
        assertEquals(List.of("onRewardedVideoAdPlayStart", "onRewardedVideoAdPlayEnd", "onReward",
                "onRewardedVideoAdClosed", "onRewardedVideoAdLoaded"), callbacks("show-ad"));
        // The placement id comes back in the show reply's extra.
        assertEquals("reward_1", lastReply("show-ad").getAsJsonObject("extra").get("placementId").getAsString());
    }

    @Test
    public void interstitialLoadsThenShows() {
        launch(false, false);
        send("{\"action\":\"preload-ad\",\"tag\":4,\"extra\":{\"placementId\":\"inter_1\"}}");
        assertEquals(List.of("onAdLoaded"), callbacks("preload-ad"));
        send("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"inter_1\"}}");
        assertEquals(List.of("onInterstitialAdShow", "onInterstitialAdVideoStart", "onInterstitialAdVideoEnd",
                "onInterstitialAdClose", "onAdLoaded"), callbacks("show-ad"));
    }

    @Test
    public void bannerIsAttachedInItsAreaAndHidden() {
        launch(false, false);
        send("{\"action\":\"preload-ad\",\"tag\":4,\"extra\":{\"placementId\":\"banner_1\"}}");
        assertEquals(List.of("onAdLoaded"), callbacks("preload-ad"));
        // On Robolectric's 320x470 screen the area's corners lie in the two bottom quarters.
        send("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"banner_1\","
                + "\"left\":10,\"top\":300,\"width\":300,\"height\":100}}");
        // The banner hangs on the window's decor view, not on the content view.
        assertSame(activity.getWindow().getDecorView(), AdvBridge.bannerView.getParent());
        // The area spans y 300 to 400, wholly below the 470-high screen's middle at 235, so it is
        // placed at the bottom.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) AdvBridge.bannerView.getLayoutParams()).gravity);

        // a second show takes the first banner down, and a late load of the first is dropped
        ATBannerView first = AdvBridge.bannerView;
        // The first listener is kept so its load can be fired after the second show has replaced
        // it.
        ATBannerListener firstListener = AdvBridge.listener;
        send("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"banner_1\"}}");
        // This late load of the replaced banner must not put the first view back.
        firstListener.onBannerLoaded();
        assertNull(first.getParent());
        assertSame(activity.getWindow().getDecorView(), AdvBridge.bannerView.getParent());

        send("{\"action\":\"hide-banner-ad\",\"tag\":6,\"extra\":{\"placementId\":\"banner_1\"}}");
        assertNull(AdvBridge.bannerView.getParent());
        // Hiding answers the page with errCode 0.
        assertEquals(0, errCode(lastReply("hide-banner-ad")));
    }

    @Test
    public void bannerAreaPicksItsSide() {
        launch(false, false);
        // On the 320x470 screen: at the top, at the bottom from the left edge, and inside one
        // bottom quarter.
        int[][] areas = {{10, 10, 300, 100, Gravity.TOP}, {0, 370, 320, 100, Gravity.BOTTOM},
                {10, 300, 100, 50, Gravity.BOTTOM}, {200, 300, 100, 50, Gravity.BOTTOM}};
        for (int[] area : areas) {
            send(String.format("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"banner_1\","
                    + "\"left\":%d,\"top\":%d,\"width\":%d,\"height\":%d}}", area[0], area[1], area[2], area[3]));
            // The row is the assertion message, so a failure names the area that picked the wrong
            // side.
            assertEquals(Arrays.toString(area), area[4], ((FrameLayout.LayoutParams) AdvBridge.bannerView.getLayoutParams()).gravity);
        }
        // a preload's area from the left edge holds for a show without one
        send("{\"action\":\"preload-ad\",\"tag\":4,\"extra\":{\"placementId\":\"banner_1\","
                + "\"extra\":{\"left\":0,\"top\":10,\"width\":320,\"height\":100}}}");
        // This show carries no area, and the preload's area sits one level deeper, under
        // extra.extra; spanning y 10 to 110 it gives TOP.
        send("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"banner_1\"}}");
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) AdvBridge.bannerView.getLayoutParams()).gravity);
    }

    @Test
    public void appInterstitialAnswersLoadedAtOnce() {
        launch(false, false);
        send("{\"action\":\"preload-ad\",\"tag\":4,\"extra\":{\"placementId\":\"app_inter_1\"}}");
        send("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"app_inter_1\"}}");
        assertEquals(List.of("onAdLoaded"), callbacks("preload-ad"));
        // An app interstitial answers a show straight away with onAdLoaded.
        assertEquals(List.of("onAdLoaded"), callbacks("show-ad"));
        // The show's reply keeps the show's own tag 5, not the preload's 4.
        assertEquals(5, lastReply("show-ad").get("tag").getAsInt());
    }

    @Test
    public void missingOrUnknownPlacementFails() {
        launch(false, false);
        // An empty extra has no placementId and fails at once with onAdFailed.
        send("{\"action\":\"preload-ad\",\"tag\":4,\"extra\":{}}");
        JsonObject missing = lastReply("preload-ad").getAsJsonObject("extra");
        assertEquals("onAdFailed", missing.get("callbackName").getAsString());
        assertEquals("placementId 为空", missing.get("errMsg").getAsString());

        // An unknown placement id fails with a different message than a missing one.
        send("{\"action\":\"show-ad\",\"tag\":5,\"extra\":{\"placementId\":\"nowhere\"}}");
        JsonObject unknown = lastReply("show-ad").getAsJsonObject("extra");
        assertEquals("onAdFailed", unknown.get("callbackName").getAsString());
        assertEquals("广告类型为空", unknown.get("errMsg").getAsString());
    }
}
