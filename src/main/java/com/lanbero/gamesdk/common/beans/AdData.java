package com.lanbero.gamesdk.common.beans;

/**
 * One placement of the ad config: its kind and the ad network's placement id.
 */
public class AdData {
    private String adShowTp;
    private String appToponAdId;

    public String getAdShowTp() {
        return adShowTp;
    }

    public String getAppToponAdId() {
        return appToponAdId;
    }
}
