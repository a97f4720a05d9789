package com.daltavia.ad;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad config of this channel as the ad server sends it (JSON): one entry per ad position.
 */
public class ChannelConfig {
    public List<PositionConfig> positions = new ArrayList<PositionConfig>();

    public static class PositionConfig {
        public String name;
        /** Milliseconds after the first launch before the position shows ads. */
        public long delay;
        public boolean enabled;
        public SourceDetails source;

        public final long getDelay() {
            return delay;
        }

        public static class SourceDetails {
            public boolean closeBtn;
            public String imageUrl;
            public String jumpUrl;
        }
    }
}
