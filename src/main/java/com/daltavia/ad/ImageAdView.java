/*
 * Shows one image as a full-screen splash ad. The image is loaded on ImageLoader's executor by an
 * ImageLoadTask, which reads a per-URL cache file or downloads it. Results come back through
 * showBitmap or onLoadFailed, which switch to the main thread, notify the listener and schedule
 * dismissal: five seconds after an image is shown, at once after a failure. A tap opens the ad's
 * jump URL in an external viewer. Dismissal clears listener and activity, so onAdDismissed fires
 * at most once and later listener callbacks are skipped.
 */
package com.daltavia.ad;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import com.daltavia.utils.Md5Utils;
import com.daltavia.utils.DaltaviaLog;

/**
 * Package: com.daltavia.ad Description: 图片广告view
 */
public class ImageAdView extends BaseAd {
    static final String TAG = ImageAdView.class.getSimpleName();

    /**
     * Bound to the main looper so loader-thread results touch views and the listener only on the
     * main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    final void setup() {
        if (sourceDetails != null) {
            this.ready = sourceDetails.closeBtn;
        }
    }

    /**
     * The null check and clearing of listener make dismissal fire once even if scheduled twice; a
     * zero delay still runs on a later main-loop pass, after the current view setup finishes.
     */
    private void scheduleDismiss(int milli) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onAdDismissed(ImageAdView.this);
                    listener = null;
                    activity = null;
                }
            }
        }, milli);
    }

    @Override
    protected final View createSplashView() {
        ViewGroup container = createContainer();

        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Taps go to clickListener, which opens the jump URL.
        imageView.setOnClickListener(clickListener);

        if (sourceDetails != null && !TextUtils.isEmpty(sourceDetails.imageUrl)) {
            String url = sourceDetails.imageUrl;

            ImageLoader imageLoader = ImageLoader.getInstance();
            ImageLoadTask task = new ImageLoadTask(this, url, imageView);
            // The task runs off the main thread and reports back through showBitmap or
            // onLoadFailed.
            imageLoader.executor.submit(task);
        } else {
            DaltaviaLog.warn(TAG, "source detail is null");
            // Without an image URL nothing is loaded and the ad is dismissed without an onAdFailed
            // call.
            scheduleDismiss(0);
        }
        container.addView(imageView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        return container;
    }

    @Override
    protected final View createBannerView() {
        // The banner form carries no image; it is an empty text view.
        return new TextView(activity);
    }

    /**
     * Called from the loader thread; once the image is set, onAdLoaded fires and the ad stays up
     * for 5000 ms before dismissal.
     */
    final void showBitmap(final ImageView imageView, final Bitmap bitmap) {
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                imageView.setImageBitmap(bitmap);

                DaltaviaLog.debug(TAG, "load image success");
                if (listener != null) {
                    listener.onAdLoaded(ImageAdView.this);
                }

                scheduleDismiss(5000);
            }
        });
    }

    /**
     * The reason comes from the loader, either the HTTP status code as text or "IOException"; the
     * listener hears the failure before the immediate dismissal.
     */
    final void onLoadFailed(final String reason) {
        DaltaviaLog.debug(TAG, "load image failed");

        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (listener != null) {
                    listener.onAdFailed(ImageAdView.this, reason);
                }

                scheduleDismiss(0);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Taps do nothing without source details or a jump URL; otherwise the listener is told
            // of the click before the viewer is launched.
            if (sourceDetails == null) {
                return;
            }

            if (TextUtils.isEmpty(sourceDetails.jumpUrl)) {
                return;
            }

            if (listener != null) {
                listener.onAdClicked(ImageAdView.this);
            }

            String url = sourceDetails.jumpUrl;
            DaltaviaLog.debug(TAG, "ad click url:" + url);
            Uri uri = Uri.parse(url);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                DaltaviaLog.logException(TAG, e);
            }
        }
    };

    final File getCacheFile(String url) {
        // Uses an app-specific folder on external storage when it is mounted, otherwise an image
        // folder under the internal cache dir.
        File cacheDir = new File(activity.getCacheDir(), "image");
        //在sdcard上创建缓存目录
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + activity.getPackageName() + "/image");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        // The file name is the MD5 of the URL, so each URL maps to one cache file and lookup and
        // save hit the same entry.
        String filename = Md5Utils.stringMd5(url);
        return new File(cacheDir, filename);
    }

}
