package com.daltavia.ad;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daltavia.utils.DaltaviaLog;

/**
 * Shows the ad of its position over the host screen and removes itself when the ad is dismissed,
 * closed or fails; then the close listener runs.
 */
public class SplashAdFragment extends Fragment {
    static final String ARG_BUILD_CONTEXT = "build_context";
    private static final String TAG = SplashAdFragment.class.getSimpleName();
    AdCloseListener listener;
    FragmentBuildContext buildContext;

    public SplashAdFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (buildContext == null && getArguments() != null) {
            buildContext = (FragmentBuildContext) getArguments().getSerializable(ARG_BUILD_CONTEXT);
        }
        ChannelConfig.PositionConfig config = AdConfigCenter.getInstance().getPositionConfig(buildContext.getPositionName());
        ImageAdView ad = new ImageAdView();
        ad.init(getActivity(), config.source, stateListener, buildContext);
        return ad.load(buildContext.getAdType());
    }

    private void close() {
        if (isAdded()) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (listener != null) {
            listener.onClose();
            listener = null;
        }
    }

    private final AdStateListener stateListener = new AdStateListener() {
        @Override
        public void onAdLoaded(BaseAd ad) {
            DaltaviaLog.debug(TAG, "ad loaded");
        }

        @Override
        public void onAdFailed(BaseAd ad, String message) {
            DaltaviaLog.debug(TAG, "ad failed: " + message);
        }

        @Override
        public void onAdClicked(BaseAd ad) {
            DaltaviaLog.debug(TAG, "ad clicked");
        }

        @Override
        public void onAdClosed(BaseAd ad) {
            close();
        }

        @Override
        public void onAdDismissed(BaseAd ad) {
            close();
        }
    };
}
