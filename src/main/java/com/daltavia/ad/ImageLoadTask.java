/*
 * Loads one ad image off the main thread. A non-empty cached file is decoded and shown; otherwise
 * the image is downloaded with OkHttp, saved to the cache as PNG and shown. Results go to the view
 * through showBitmap, or onLoadFailed with the HTTP status code or "IOException".
 */
package com.daltavia.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.daltavia.utils.DaltaviaLog;

final class ImageLoadTask implements Runnable {
    final ImageAdView adView;
    final String url;
    final ImageView imageView;

    ImageLoadTask(ImageAdView adView, String url, ImageView imageView) {
        this.adView = adView;
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        DaltaviaLog.verbose(ImageAdView.TAG, "test loadImage");
        boolean found = false;
        File file = adView.getCacheFile(url);
        // A zero-length file counts as a miss, so an empty leftover file leads to a fresh
        // download.
        if (file.exists() && file.length() > 0) {
            Bitmap bitmap = null;
            // Default options decode the image at full size.
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
            adView.showBitmap(imageView, bitmap);
            found = true;
            DaltaviaLog.debug(ImageAdView.TAG, "load image from cache success");
        }

        if (!found) {
            // A new client is built for each load; execute blocks this worker thread until the
            // response arrives.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    DaltaviaLog.verbose(ImageAdView.TAG, "save image url = " + url);
                    // Same MD5-based path as the lookup above, so the next load of this URL finds
                    // this file.
                    File cacheFile = adView.getCacheFile(url);
                    OutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(cacheFile);
                        // PNG is lossless, so the quality value 100 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.flush();
                        DaltaviaLog.debug(ImageAdView.TAG, "save image success");
                    } catch (Exception e) {
                        DaltaviaLog.logException(ImageAdView.TAG, e);
                    } finally {
                        // Close errors are swallowed; a failed save is only logged and does not
                        // stop the image from being shown.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    adView.showBitmap(imageView, bitmap);
                } else {
                    // A non-2xx status becomes the reason as its number in text, e.g. a 404 gives
                    // "404".
                    adView.onLoadFailed(response.code() + "");
                }
                response.body().close();
            } catch (IOException e) {
                // Network or read failures during the call are all reported with the fixed reason
                // "IOException".
                adView.onLoadFailed("IOException");
            }

        }
    }
}
