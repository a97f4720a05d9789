/*
 * Abstract base for one ad source. init stores the activity, source details, listener and build
 * context, then calls the subclass's setup hook. load records the requested type and start time,
 * builds the view once through the type-specific factory, and returns that cached view on later
 * calls. createContainer gives subclasses a RelativeLayout sized for the current type, so it
 * relies on load having set adType first.
 */
package com.daltavia.ad;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.daltavia.utils.DaltaviaLog;

abstract class BaseAd {
    private static final String TAG = BaseAd.class.getSimpleName();
    protected Activity activity;
    protected AdStateListener listener;
    protected boolean ready;
    protected ChannelConfig.PositionConfig.SourceDetails sourceDetails;
    protected FragmentBuildContext buildContext;
    View view;
    private AdType adType;
    boolean exposed = false;
    long loadStartTime;
    boolean reported = false;

    BaseAd() {
    }

    final void init(Activity activity2, ChannelConfig.PositionConfig.SourceDetails sourceDetails2, AdStateListener adStateListener, FragmentBuildContext fragmentBuildContext) {
        listener = adStateListener;
        sourceDetails = sourceDetails2;
        activity = activity2;
        buildContext = fragmentBuildContext;
        setup();
    }

    final boolean isReady() {
        return ready;
    }

    protected final View load(AdType adType2) {
        DaltaviaLog.verbose(TAG, "load");
        adType = adType2;
        loadStartTime = SystemClock.elapsedRealtime();
        // The view is created only on the first load; a later load with a different type still
        // returns the first view.
        if (view == null) {
            switch (adType2) {
                case BANNER:
                    view = createBannerView();
                    break;
                case SPLASH:
                    view = createSplashView();
                    break;
            }
        }
        return view;
    }

    protected final ViewGroup createContainer() {
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        switch (adType) {
            case BANNER:
                DaltaviaLog.debug(TAG, "is banner container");
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width with the height
                // wrapping the banner.
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));
                break;
            case SPLASH:
                DaltaviaLog.debug(TAG, "is splash container");
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                // Sets one pixel above the splash minimum height dimension, with the float pixel
                // value truncated to an int before adding.
                relativeLayout.setMinimumHeight(((int) activity.getResources().getDimension(R.dimen.gdt_splash_minimum_height)) + 1);
                break;
        }
        return relativeLayout;
    }

    abstract void setup();

    protected abstract View createSplashView();

    protected abstract View createBannerView();
}
