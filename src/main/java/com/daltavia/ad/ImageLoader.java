package com.daltavia.ad;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread for loading ad images.
 */
final class ImageLoader {
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static final class InstanceHolder {
        static final ImageLoader instance = new ImageLoader();
    }

    static ImageLoader getInstance() {
        return InstanceHolder.instance;
    }
}
