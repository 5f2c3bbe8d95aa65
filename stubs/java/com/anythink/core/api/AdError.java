// Stand-in for the ad network SDK: a failed load, with a code and a description.
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /** The error for a load that can't start: SDK not initialised, or no placement id. */
    public static AdError check(String placementId) {
        if (!ATSDK.isInited()) {
            return new AdError("2002", "SDK not initialised");
        }
        return placementId == null || placementId.isEmpty() ? new AdError("3001", "empty placement id") : null;
    }
}
