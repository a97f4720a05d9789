package com.daltavia.ad;

import java.io.Serializable;

/**
 * What an ad fragment is built for: the position name and the ad type.
 */
public class FragmentBuildContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private String positionName;
    private AdType adType = AdType.SPLASH;

    public FragmentBuildContext() {
    }

    public final void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public final String getPositionName() {
        return positionName;
    }

    public final void setAdType(AdType adType) {
        this.adType = adType;
    }

    public final AdType getAdType() {
        return adType;
    }
}
