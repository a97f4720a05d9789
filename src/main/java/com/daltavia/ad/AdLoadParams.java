/*
 * Groups the activity, position config, state listener and fragment build context needed for one
 * ad load into a single holder whose fields are visible only within the package.
 */
package com.daltavia.ad;

import android.app.Activity;

public class AdLoadParams {
    private static final String TAG = AdLoadParams.class.getSimpleName();
    Activity activity;
    ChannelConfig.PositionConfig config;
    FragmentBuildContext buildContext;
    AdStateListener listener;

    public AdLoadParams(Activity activity2, ChannelConfig.PositionConfig config2, AdStateListener adStateListener, FragmentBuildContext fragmentBuildContext) {
        activity = activity2;
        config = config2;
        listener = adStateListener;
        buildContext = fragmentBuildContext;
    }
}
