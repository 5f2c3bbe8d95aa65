// Stand-in for the ad network SDK: an interstitial ad. a() loads, b() tells whether it is ready,
// a(Activity) shows it once.
package com.anythink.a.b;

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
            listener.onInterstitialAdLoadFail(error);
        } else {
            listener.onInterstitialAdLoaded();
        }
    }

    public boolean b() {
        return ready;
    }

    public void a(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        listener.onInterstitialAdShow(info);
        listener.onInterstitialAdVideoStart(info);
        listener.onInterstitialAdVideoEnd(info);
        listener.onInterstitialAdClose(info);
    }
}
