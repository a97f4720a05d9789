/*
 * Picks camera preview and picture sizes by aspect ratio and width, rotates or mirrors captured
 * bitmaps, and checks focus-mode and JPEG support lists. The single instance is created on the
 * first getInstance call. The ascending width comparator it holds orders candidates in
 * findBestPreviewSize, and findPictureSizeByRatio serves as the fallback when no candidate
 * qualifies.
 */
package com.here.chat.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;

import com.daltavia.utils.DaltaviaLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import android.graphics.ImageFormat;

public class CameraSizeHelper {

    private static final String TAG = CameraSizeHelper.class.getSimpleName();

    private static CameraSizeHelper instance = null;

    private DescendingWidthComparator descendingWidthComparator = new DescendingWidthComparator();
    private AscendingWidthComparator ascendingWidthComparator = new AscendingWidthComparator();
    /** Smallest width first: the first size that qualifies is the smallest good one. */
    public final Comparator sizeComparator = ascendingWidthComparator;

    /**
     * Lazily creates the shared instance on first use and returns the same one afterwards.
     */
    public static CameraSizeHelper getInstance() {
        if (instance == null) {
            instance = new CameraSizeHelper();
        }

        return instance;
    }

    private CameraSizeHelper() {

    }

    public static Bitmap rotateBitmap(final int cameraFace, int angleProtrait, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // The rotation is applied before the front-camera mirror, so the flip acts on the already
        // rotated image. A 90-degree turn swaps the output dimensions, for example 1280x720
        // becomes 720x1280.
        matrix.postRotate(angleProtrait);
        if (cameraFace == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }

        DaltaviaLog.verbose(TAG, "bitmap.getWidth() = " + bitmap.getWidth());
        DaltaviaLog.verbose(TAG, "bitmap.getHeight() = " + bitmap.getHeight());

        // Returns a new filtered bitmap sized to the transformed bounds; the input bitmap is not
        // modified.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    public final class DescendingWidthComparator implements Comparator {
        @Override
        public final int compare(Object object1, Object object2) {
            // Only widths are compared, so sizes of equal width but different height rank as
            // equal. The stable Collections.sort keeps them in input order.
            if (((Camera.Size) object1).width == ((Camera.Size) object2).width) {
                return 0;
            } else if (((Camera.Size) object1).width < ((Camera.Size) object2).width) {
                // A narrower first size ranks after the second, which puts the widest sizes first.
                return 1;
            } else {
                return -1;
            }
        }
    }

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

    /** Width over height of a (landscape) camera size within 0.2 of the ratio. */
    public static boolean matchesRatio(Camera.Size size, float ratio) {
        // Example: 1280x720 gives about 1.778, within 0.2 of a ratio of 16/9; 640x480 gives about
        // 1.333 and fails.
        return Math.abs((float) size.width / size.height - ratio) <= 0.2f;
    }

    /** The size whose ratio is closest to the given one, the widest on a tie. */
    public static Camera.Size findPictureSizeByRatio(List<Camera.Size> sizes, float ratio) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - ratio);
            // A size replaces the current best only if it is more than 0.001 closer. Within 0.001
            // the wider one wins, so for a ratio of 4/3, 1280x960 beats 640x480. An empty list
            // returns null.
            if (best == null || diff < Math.abs((float) best.width / best.height - ratio) - 0.001f
                    || (Math.abs(diff - Math.abs((float) best.width / best.height - ratio)) <= 0.001f && size.width > best.width)) {
                best = size;
            }
        }
        return best;
    }

    /** The smallest preview size at least 720 px wide with the screen's ratio, else the closest ratio. */
    @SuppressWarnings("unchecked")
    public Camera.Size findBestPreviewSize(List<Camera.Size> sizes, float ratio) {
        // Sorting a copy leaves the caller's list order unchanged.
        List<Camera.Size> sorted = new ArrayList<>(sizes);
        Collections.sort(sorted, sizeComparator);
        for (Camera.Size size : sorted) {
            // Example: with sizes 640x360, 1280x720 and 1920x1080 and a ratio of 16/9, 640x360 is
            // too narrow, so 1280x720 is returned.
            if (size.width >= 720 && matchesRatio(size, ratio)) return size;
        }
        // Reached when no size is both wide enough and close enough in ratio; it uses the original
        // unsorted list.
        return findPictureSizeByRatio(sizes, ratio);
    }

    public boolean supportsFocusMode(List<String> focusModes, String focusMode) {
        // A null mode list counts as unsupported.
        return focusModes != null && focusModes.contains(focusMode);
    }

    public boolean supportsPictureFormat(List<Integer> formats) {
        // The int JPEG constant is boxed to an Integer and found by equals.
        return formats != null && formats.contains(ImageFormat.JPEG);
    }
}
