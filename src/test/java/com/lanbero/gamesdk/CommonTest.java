/*
 * Checks three pieces of the common layer: how ActionCenter routes an action only to native
 * responses, how the ActionResponse reply helpers reach either the page or a native response with
 * meta attached, and how SafeMap.transformTo converts numbers and falls back to defaults.
 */
package com.lanbero.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lanbero.gamesdk.common.AppSDK;
import com.lanbero.gamesdk.common.action.Action;
import com.lanbero.gamesdk.common.action.ActionCenter;
import com.lanbero.gamesdk.common.action.ActionResponse;
import com.lanbero.gamesdk.common.utils.SafeMap;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonTest extends SdkTestBase {

    @Test
    public void dispatchReachesEveryResponseUnderTheName() throws Exception {
        launch(true, true);
        NativeRecorder recorder = ActionResponse.getInstance(NativeRecorder.class);
        ActionCenter.getInstance().addAction("native-game-init", recorder);
        // Both flags are cleared after launch, so the asserts below prove the dispatch set them
        // again, with both packages installed.
        AppSDK.getInstance().getShareConfig().isWeChatInstalled = false;
        AppSDK.getInstance().getShareConfig().isQQInstalled = false;

        // One native dispatch reaches the share config's responses and the recorder registered
        // under the same name.
        ActionCenter.getInstance().dispatchActionToNativeResponses(new Action("native-game-init", 0, new HashMap<>()));
        assertTrue(AppSDK.getInstance().getShareConfig().isWeChatInstalled);
        assertTrue(AppSDK.getInstance().getShareConfig().isQQInstalled);
        assertEquals(1, recorder.actions.size());
        // a native action is not a page action
        ActionCenter.getInstance().dispatchAction(new Action("native-game-init", 0, new HashMap<>()));
        assertEquals(1, recorder.actions.size());
    }

    @Test
    public void repliesReachThePageOrNativeResponsesWithMeta() throws Exception {
        launch(false, false);
        NativeRecorder recorder = ActionResponse.getInstance(NativeRecorder.class);
        ActionCenter.getInstance().addAction("native-x", recorder);
        Map<String, Object> extra = new HashMap<>();
        extra.put("k", "v");

        // Page replies run as scripts in the WebView, so they are read back through replies; the
        // error's message lands in meta.errMsg and the tag is kept.
        recorder.replyActionSuccess("page-x", 3, extra);
        recorder.replyActionError("page-x", 4, 10011, "未安装微信");
        List<JsonObject> page = replies("page-x");
        assertEquals(0, errCode(page.get(0)));
        assertEquals("v", page.get(0).getAsJsonObject("extra").get("k").getAsString());
        assertEquals(4, page.get(1).get("tag").getAsInt());
        assertEquals("未安装微信", page.get(1).getAsJsonObject("meta").get("errMsg").getAsString());

        // Native replies arrive at onNativeAction as Action objects that carry the same extra map
        // instance, with the code in meta.
        recorder.replyActionNativeSuccess("native-x", 5, extra);
        recorder.replyActionErrorToNative("native-x", 6, 10085, "支付失败");
        assertEquals(0, recorder.actions.get(0).meta.errCode);
        assertSame(extra, recorder.actions.get(0).extra);
        assertEquals(6, recorder.actions.get(1).getTag());
        assertEquals(10085, recorder.actions.get(1).meta.errCode);
    }

    @Test
    public void safeMapConvertsNumbersAndFallsBack() {
        Map<String, Object> map = new HashMap<>();
        // Numbers are stored as Double, the way Gson reads JSON numbers into a Map of objects.
        map.put("scene", 1.0);
        map.put("big", 3.0e9);
        map.put("name", "x");
        map.put("list", new ArrayList<>(List.of(1.0)));

        int scene = SafeMap.transformTo(map, "scene", 0);
        // 3.0e9 is beyond int range, yet a long default gets back 3000000000 exactly.
        long big = SafeMap.transformTo(map, "big", 0L);
        assertEquals(1, scene);
        assertEquals(3_000_000_000L, big);
        // A String under an int default, a missing key and a null map each give back the default.
        assertEquals(Integer.valueOf(7), SafeMap.transformTo(map, "name", 7));
        assertEquals(Integer.valueOf(7), SafeMap.transformTo(map, "missing", 7));
        assertEquals("d", SafeMap.transformTo(null, "name", "d"));
        // With a null default the stored list comes back as it is.
        List<Double> list = SafeMap.transformTo(map, "list", null);
        assertEquals(List.of(1.0), list);
        assertNull(SafeMap.transformTo(map, "missing", null));
    }
}
