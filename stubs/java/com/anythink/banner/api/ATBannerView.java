// Stand-in for the ad network SDK: a banner view. Loading attaches nothing; it reports loaded.
package com.anythink.banner.api;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.anythink.core.api.AdError;

public class ATBannerView extends FrameLayout {
    private String placementId = null;
    private ATBannerListener listener = null;

    public ATBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 200, 0));
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    /**
     * Calls back at once, showing no ad; the real SDK fetches one over the network.
     */
    public void loadAd() {
        AdError error = AdError.check(placementId);
        if (error != null) {
            listener.onBannerFailed(error);
        } else {
            listener.onBannerLoaded();
        }
    }
}
