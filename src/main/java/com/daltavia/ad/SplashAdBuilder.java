/*
 * Fluent builder that collects a position name, ad type and close listener, then creates a
 * SplashAdFragment and adds it to a fixed layout. withPositionName and withAdType write into one
 * shared build context, which build hands to the fragment both directly and as a serialized
 * argument. build must run before show, or show does nothing.
 */
package com.daltavia.ad;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.daltavia.utils.DaltaviaLog;

public class SplashAdBuilder {
    private SplashAdFragment fragment;
    private AdCloseListener listener;
    private FragmentBuildContext buildContext = new FragmentBuildContext();
    private String tag = SplashAdBuilder.class.getSimpleName();

    public final SplashAdBuilder withPositionName(String str) {
        buildContext.setPositionName(str);
        return this;
    }

    public final SplashAdBuilder withListener(AdCloseListener listener2) {
        listener = listener2;
        return this;
    }

    public final SplashAdBuilder withAdType(AdType adType) {
        buildContext.setAdType(adType);
        return this;
    }

    public final SplashAdBuilder build() {
        fragment = new SplashAdFragment();
        SplashAdFragment fragment2 = fragment;
        fragment2.listener = listener;
        FragmentBuildContext fragmentBuildContext = buildContext;
        fragment2.buildContext = fragmentBuildContext;
        Bundle bundle = new Bundle();
        // Fragment arguments survive recreation by the platform, unlike the direct field
        // assignment above.
        bundle.putSerializable(SplashAdFragment.ARG_BUILD_CONTEXT, fragmentBuildContext);
        fragment2.setArguments(bundle);
        return this;
    }

    public final void show(FragmentManager fragmentManager) {
        if (fragment != null) {
            fragmentManager.beginTransaction().add(xyz.nordador.R.id.layout_splash_ad, fragment).commitAllowingStateLoss();
        }
    }

    public final boolean isDelayElapsed(String str) {
        ChannelConfig.PositionConfig config = AdConfigCenter.getInstance().getPositionConfig(str);
        // Example: delay 5000 ms, first launch at 1000 and now 7000 gives 5000 + 1000 - 7000 =
        // -1000, so the delay has elapsed.
        long delay = (config.getDelay() + AdConfigCenter.getInstance().getFirstLaunchTime()) - System.currentTimeMillis();
        DaltaviaLog.verbose(tag, "delay = " + delay);
        return delay < 0 && config.enabled;
    }
}
