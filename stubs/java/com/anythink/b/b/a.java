// Stand-in for the ad network SDK: a rewarded video ad. a() loads, b() tells whether it is ready,
// a(Activity) plays it once and rewards.
package com.anythink.b.b;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public class a {
    private final String placementId;
    private c listener = null;
    private boolean ready = false;

    public a(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void a(c listener) {
        this.listener = listener;
    }

    public void a() {
        AdError error = AdError.check(placementId);
        ready = error == null;
        if (error != null) {
            listener.onRewardedVideoAdFailed(error);
        } else {
            listener.onRewardedVideoAdLoaded();
        }
    }

    public boolean b() {
        return ready;
    }

    public void a(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        listener.onRewardedVideoAdPlayStart(info);
        listener.onRewardedVideoAdPlayEnd(info);
        listener.onReward(info);
        listener.onRewardedVideoAdClosed(info);
    }
}
