/*
 * Emits the file path of each new system screenshot as an RxJava stream. Subscribing registers a
 * ContentObserver on the external image store. On each image change, the observer queries the
 * newest row and checks whether the path names a screenshot. If the image was added within the
 * last ten seconds, it waits for the file size to settle and then emits the path. Disposing the
 * subscription unregisters the observer. The stream never completes or errors by itself.
 */
package com.here.chat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltavia.utils.DaltaviaLog;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

public final class ScreenshotMonitor {

  /**
   * Change URIs are matched by this string prefix, so only image-store changes are examined.
   */
  private static final String imageUriString = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
      .toString();

  private static final String[] projection = new String[]{
      MediaStore.Images.ImageColumns.DISPLAY_NAME,
      MediaStore.Images.ImageColumns.DATA,
      MediaStore.Images.ImageColumns.DATE_ADDED,
  };

  /**
   * 监听系统截屏，发出截图文件的路径
   */
  public static Observable<String> observeScreenshots(Context context) {

    final ContentResolver resolver = context.getContentResolver();
    return Observable.create(new ObservableOnSubscribe<String>() {
      @Override
      public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
        // With no Handler, onChange runs on the thread that delivers the notification. The
        // blocking wait below therefore does not occur on the main thread, and the path is emitted
        // on that delivering thread.
        final ContentObserver observer = new ContentObserver(null) {
          @Override
          public void onChange(boolean selfChange, final Uri uri) {
            if (uri.toString().startsWith(imageUriString)) {
              Cursor cursor = null;
              try {
                cursor = resolver
                    .query(uri, projection, null, null, "date_added DESC");
                if (cursor != null && cursor.moveToFirst()) {
                  String path = cursor.getString(cursor
                      .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                  long dateTaken = cursor.getLong(cursor
                      .getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
                  // DATE_ADDED is stored in seconds, so the current time is converted to seconds
                  // before comparing.
                  long currentTime = System.currentTimeMillis() / 1000;

                  boolean hasImage;
                  // The path counts as a screenshot if it contains "screenshot" in any letter
                  // case, or either of two Chinese terms. Any other image change is logged and
                  // ignored.
                  if (path.toLowerCase().contains("screenshot")
                      || path.contains("截屏")
                      || path.contains("截图")) {
                    hasImage = true;
                    DaltaviaLog.debug("ScreenshotUtil",
                        "get a screenshot, path = " + path);
                  } else {
                    hasImage = false;
                    DaltaviaLog.debug("ScreenshotUtil",
                        "not a screenshot, path = " + path);
                  }

                  // The ten-second window rejects old images whose rows merely changed. For
                  // example, now 1000 and added 995 passes, while added 985 is ignored.
                  if (hasImage && (Math.abs(currentTime - dateTaken) <= 10)) {
                    // 等待截屏完成
                    File imageFile = new File(path);
                    long lastLength = -1;
                    // 等待15秒超时
                    while ((System.currentTimeMillis() / 1000 - currentTime) < 15) {
                      long length = imageFile.length();
                      DaltaviaLog.debug("ScreenshotUtil",
                          "screenshot size : " + length);
                      if (lastLength == length) {
                        break;
                      } else {
                        if (length > 0) {
                          lastLength = length;
                        }
                        try {
                          Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                      }
                    }

                    emitter.onNext(path);
                  }
                }
              } catch (Exception e) {
                // Any failure from the query, the column reads, or a null path is logged and
                // swallowed, so the stream itself never errors.
                DaltaviaLog.error("ScreenshotUtil", "open cursor fail");
              } finally {
                if (cursor != null && !cursor.isClosed()) {
                  cursor.close();
                }
              }
            }
            super.onChange(selfChange, uri);
          }
        };
        // The final true also delivers changes to descendant URIs such as individual image rows,
        // which is what the prefix test above expects.
        resolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true, observer);
        // Runs when the subscriber disposes, so no observer outlives its subscription.
        emitter.setCancellable(new Cancellable() {
          @Override
          public void cancel() throws Exception {
            resolver.unregisterContentObserver(observer);
          }
        });
      }
    });

  }

}
