package com.daltavia.ad;

import android.content.Context;

import com.daltavia.utils.DaltaviaLog;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Ad config of the channel, fetched from the ad server (AdUrlBuilder) in the background. Until a
 * config has arrived every position is disabled.
 */
final class AdConfigCenter {
    static final String TAG = AdConfigCenter.class.getSimpleName();
    Context context;
    long firstLaunchTime;
    volatile boolean requesting = false;
    volatile boolean configLoaded = false;
    private volatile ChannelConfig config = new ChannelConfig();

    private static final class InstanceHolder {
        static final AdConfigCenter instance = new AdConfigCenter();
    }

    static AdConfigCenter getInstance() {
        return InstanceHolder.instance;
    }

    long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    /**
     * Starts a config request when none is loaded; answers from the config at hand, a disabled
     * position when it has none of that name.
     */
    ChannelConfig.PositionConfig getPositionConfig(String name) {
        if (!configLoaded && !requesting && context != null) {
            requestConfig();
        }
        for (ChannelConfig.PositionConfig position : config.positions) {
            if (position.name != null && position.name.equals(name)) {
                return position;
            }
        }
        return new ChannelConfig.PositionConfig();
    }

    private void requestConfig() {
        requesting = true;
        final String url = AdUrlBuilder.buildAdUrl();
        ImageLoader.getInstance().executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    if (response.isSuccessful()) {
                        ChannelConfig channelConfig = new Gson().fromJson(response.body().string(), ChannelConfig.class);
                        if (channelConfig != null && channelConfig.positions != null) {
                            config = channelConfig;
                        }
                        configLoaded = true;
                    } else {
                        DaltaviaLog.warn(TAG, "ad config request failed: " + response.code());
                    }
                    response.close();
                } catch (Exception e) {
                    DaltaviaLog.warn(TAG, "ad config request failed: " + e);
                } finally {
                    requesting = false;
                }
            }
        });
    }
}
