package com.here.chat.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.daltavia.utils.DaltaviaLog;

import java.util.Comparator;

/**
 * Lazy singleton without locking; it should be used from one thread.
 */
public class CameraSizeHelper {

    private static final String TAG = CameraSizeHelper.class.getSimpleName();

    private static CameraSizeHelper instance = null;

    private DescendingWidthComparator descendingWidthComparator = new DescendingWidthComparator();
    private AscendingWidthComparator ascendingWidthComparator = new AscendingWidthComparator();

    public static CameraSizeHelper getInstance() {
        if (instance == null) {
            instance = new CameraSizeHelper();
        }

        return instance;
    }

    private CameraSizeHelper() {

    }

    /**
     * Rotates first, then mirrors horizontally for the front camera so the image matches the
     * preview; returns a new bitmap and leaves the input unrecycled.
     */
    public static Bitmap rotateBitmap(final int cameraFace, int angleProtrait, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angleProtrait);
        if (cameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }

        DaltaviaLog.verbose(TAG, "bitmap.getWidth() = " + bitmap.getWidth());
        DaltaviaLog.verbose(TAG, "bitmap.getHeight() = " + bitmap.getHeight());

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Sorts Camera.Size by width, largest first; heights are ignored so equal widths tie.
     */
    public final class DescendingWidthComparator implements Comparator {
        @Override
        public final int compare(Object object1, Object object2) {
            if (((Camera.Size) object1).width == ((Camera.Size) object2).width) {
                return 0;
            } else if (((Camera.Size) object1).width < ((Camera.Size) object2).width) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Sorts by width, smallest first; the cast throws for anything but Camera.Size.
     */
    public final class AscendingWidthComparator implements Comparator {
        @Override
        public final int compare(Object object1, Object object2) {
            if (((Camera.Size) object1).width == ((Camera.Size) object2).width) {
                return 0;
            } else if (((Camera.Size) object1).width > ((Camera.Size) object2).width) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
