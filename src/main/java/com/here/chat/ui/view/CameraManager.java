/*
 * A process-wide singleton owning the android.hardware.Camera handle for a capture screen. Camera
 * switching runs on the single-thread executor, and startPreview sets preview and picture sizes,
 * focus and JPEG output before starting the preview. takePicture hands the JPEG to a caller
 * callback; saveJpegData decodes and rotates it into photoBitmap, which sendPhoto saves and sends.
 * The camera, cameraId and previewing fields are shared with CameraTextureView, which also writes
 * camera and cameraId from the same executor.
 */
package com.here.chat.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.here.chat.R;
import com.here.chat.logic.manager.IMSDKManager;
import com.here.chat.logic.manager.PhotoManager;
import com.here.chat.ui.dialog.CommonDialogs;
import com.here.chat.util.CameraSizeHelper;
import com.here.chat.util.ToastUtil;
import com.daltavia.utils.DaltaviaLog;
import com.tencent.base.AppContext;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class CameraManager {

    public interface CameraOpenListener {
        void onOpened();
    }

    private static final String TAG = "CameraManager";
    /**
     * One core thread, one maximum thread and an unbounded queue, so camera close/open tasks from
     * here and from CameraTextureView run one at a time in submission order.
     */
    static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
                                                                new LinkedBlockingQueue<Runnable>());


    private static CameraManager instance;
    /**
     * Volatile because it is assigned on the executor thread and read by callers on other threads.
     */
    volatile Camera camera;
    public Bitmap photoBitmap;
    private Camera.Parameters parameters;
    /**
     * Set by a completed startPreview and cleared by stopCamera or saveJpegData; takePicture does
     * nothing while it is false.
     */
    private boolean previewing = false;
    /**
     * Index handed to Camera.open. openCamera advances it, and CameraTextureView resets it to 0.
     */
    int cameraId = 0;
    /**
     * Blocks a second sendPhoto while one is in flight; every success and error path of sendPhoto
     * clears it again.
     */
    public boolean sending = false;


    private CameraManager() {
    }

    //单例模式
    public static synchronized CameraManager getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public final Bitmap getBitmap() {
        return photoBitmap;
    }

    public final void clearBitmap() {
        if (photoBitmap != null) {
            photoBitmap = null;
        }
    }

    /**
     * 开启预览功能
     */
    @SuppressWarnings("deprecation")
    public final void startPreview(SurfaceTexture holder) {

        DaltaviaLog.info(TAG, "doStartPreview...");

        // When a preview is already running, this call only stops it and returns without
        // reconfiguring, leaving previewing set.
        if (previewing) {
            camera.stopPreview();
        } else {

            if (camera != null) {

                try {
                    // An IOException here is printed and configuration still continues.
                    camera.setPreviewTexture(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (camera != null) {

                    DisplayMetrics dm = AppContext.getResources().getDisplayMetrics();
                    // Screen aspect as height over width; a 1080x1920 screen gives about 1.78.
                    // CameraSizeHelper compares camera sizes against this value.
                    float screenProp = (float) dm.heightPixels / (float) dm.widthPixels;
                    // 设置相机参数

                    try {
                        parameters = camera.getParameters();
                        // 获取合适的预览尺寸
                        Camera.Size previewSize = CameraSizeHelper.getInstance()
                                                                .findBestPreviewSize(
                                parameters.getSupportedPreviewSizes(), screenProp);
                        // 获取合适的照片尺寸
                        CameraSizeHelper sizeUtil = CameraSizeHelper.getInstance();
                        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
                        // Sorted with CameraSizeHelper's comparator so the first match below is the
                        // preferred one under that order.
                        Collections.sort(pictureSizes, sizeUtil.sizeComparator);
                        // Take the first sorted size wider than 1200 px that matches the screen ratio
                        Iterator<Camera.Size> iterator = pictureSizes.iterator();
                        // After the loop, index points at the first size that passed, or equals
                        // the list size when none did.
                        int index = 0;
                        while (iterator.hasNext()) {
                            Camera.Size size = iterator.next();
                            if (size.width > 1200 && CameraSizeHelper.matchesRatio(size, screenProp)) {
                                Log.i("JCameraView", "MakeSure Picture :w = " + size.width + " h = " + size.height);
                                break;
                            }
                            index++;
                        }
                        Camera.Size pictureSize;
                        // If no sorted size is wider than 1200 px and matches the ratio, index
                        // equals the size count, and the choice falls back to
                        // findPictureSizeByRatio.
                        if (index == pictureSizes.size()) {
                            pictureSize = CameraSizeHelper.findPictureSizeByRatio(pictureSizes, screenProp);
                        } else {
                            pictureSize = pictureSizes.get(index);
                        }

                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                        parameters.setPictureSize(pictureSize.width, pictureSize.height);

                        // Continuous-picture focus is only requested when the device lists it
                        // among its supported modes.
                        if (CameraSizeHelper.getInstance().supportsFocusMode(
                                parameters.getSupportedFocusModes(),
                                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                            camera.cancelAutoFocus();
                        }

                        if (CameraSizeHelper.getInstance()
                                          .supportsPictureFormat(parameters.getSupportedPictureFormats())) {
                            // JPEG output at quality 100 is only set when supportsPictureFormat
                            // accepts the device's supported formats.
                            parameters.setPictureFormat(ImageFormat.JPEG);
                            parameters.setJpegQuality(100);
                        }

                    } catch (Exception e) {
                        // A failure during sizing or focus setup is printed, and the code below
                        // still applies whatever parameters held at that point.
                        e.printStackTrace();
                    }

                    // Rotates the preview 90 degrees for the portrait screen.
                    camera.setDisplayOrientation(90);
                    camera.setParameters(parameters);
                    camera.startPreview();

                    previewing = true;

                    // Parameters are read back after setParameters so the logs show the sizes the
                    // driver actually kept.
                    parameters = camera.getParameters();
                    DaltaviaLog.info(TAG, "最终设置:PreviewSize--With = " + parameters.getPreviewSize().width
                                    + "Height = " + parameters.getPreviewSize().height);
                    DaltaviaLog.info(TAG, "最终设置:PictureSize--With = " + parameters.getPictureSize().width
                                    + "Height = " + parameters.getPictureSize().height);

                }
            }
        }
    }

    public final void stopCamera() {
        // Does nothing when no camera is open, so it can be called unconditionally before opening
        // another one.
        if (null != camera) {
            // The preview callback is cleared and the preview stopped before release; the field is
            // nulled so later calls see no open camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
            camera.release();
            camera = null;
        }
        DaltaviaLog.debug(TAG, "doStopCamera.ene.");
    }

    public final void takePicture(Camera.PictureCallback jpeg) {
        // Only runs while a preview is active on an open camera. The JPEG arrives later through
        // the jpeg callback, and driver exceptions are logged instead of thrown.
        if (previewing && (camera != null)) {
            try {
                camera.takePicture(null, null, jpeg);
            } catch (Exception e) {
                DaltaviaLog.logException(TAG, e);
            }
        }
    }

    /**
     * 保存照片
     */
    public final void saveJpegData(byte[] datas) {

        // Null data skips decoding but still clears previewing below.
        if (datas != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);// 将byte数据生成为位图

            // rotateBitmap receives the current camera id and that camera's mounting orientation
            // from CameraInfo.
            int currentCameraId = cameraId;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(currentCameraId, info);
            photoBitmap = CameraSizeHelper.getInstance().rotateBitmap(currentCameraId, info.orientation, bitmap);
            // The size estimate assumes 4 bytes per pixel; for example, 1080x1920 logs
            // 1080*1920*4/1024 = 8100k.
            DaltaviaLog.verbose(
                    TAG, "mSaveBitmap.size = "
                          + (photoBitmap.getWidth() * photoBitmap.getHeight() * 4 / 1024) + "k");
        }

        // Android stops the preview after a picture is taken, so takePicture stays blocked until
        // startPreview runs again.
        previewing = false;
    }

    public final void openCamera(SurfaceTexture surfaceTexture) {

        final SurfaceTexture surface = surfaceTexture;

        executor.execute(new Runnable() {
            @Override
            public void run() {


                try {
                    // The held camera is released before the next one is opened, and a failure
                    // while closing does not stop the open attempt.
                    stopCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {

                    // Switch to the next available camera
                    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();

                    // The id cycles through the cameras: with two, 0 becomes 1 and 1 becomes 0.
                    // With zero cameras the modulo throws ArithmeticException, which lands in the
                    // catch below and shows the toast.
                    camera = Camera.open(cameraId);
                    if (camera != null) {
                        startPreview(surface);
                    }

                } catch (Exception e) {
                    // This runs on the executor thread, so the toast is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showStringRes(R.string.camera_forbiden);
                        }
                    });
                    e.printStackTrace();
                }
            }

        });


    }

    /**
     * Saves photoBitmap on an io thread, sends the saved path through IMSDKManager, and passes the
     * returned paths to the photo send callback on the main thread before finishing the activity.
     * Nothing happens when there is no bitmap or a send is already running. The method returns
     * false in every case.
     */
    public final boolean sendPhoto(final Activity activity) {

        if (photoBitmap != null && !sending) {

            sending = true;

            // The dialog is shown before saving starts and is dismissed on each completion and
            // error path.
            final Dialog dialog = CommonDialogs.INSTANCE.showLoadingDialog(activity, "", false);

            // The file name is the current time in milliseconds plus .jpg. No observeOn is applied
            // to this outer chain, so its callbacks run on the io scheduler.
            PhotoManager.INSTANCE.savePhoto(activity, photoBitmap, System.currentTimeMillis() + ".jpg")
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<String>() {
                        @Override
                        public final void accept(String paths) throws Exception {

                            final ArrayList<String> images = new ArrayList<>();
                            images.add(paths);

                            DaltaviaLog.debug(TAG, "save success : path = " + paths);

                            IMSDKManager.INSTANCE.sendImages(images)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<ArrayList<String>>() {
                                            @Override
                                            public final void accept(ArrayList<String> paths) throws Exception {
                                                DaltaviaLog.debug(TAG, "new image paths = " + paths);
                                                IMSDKManager.INSTANCE.getPhotoSendCallback()
                                                            .invoke(paths);
                                                sending = false;
                                                dialog.dismiss();
                                                activity.finish();
                                            }
                                        }, new Consumer<Throwable>() {
                                            @Override
                                            public void accept(Throwable throwable) {
                                                DaltaviaLog.logException(TAG, throwable);
                                                // Send failures show a toast, while save failures in
                                                // the outer error handler are only logged.
                                                ToastUtil.showStringRes(R.string.photo_send_failed);
                                                sending = false;
                                                dialog.dismiss();
                                                activity.finish();
                                            }
                                        });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            DaltaviaLog.logException(TAG, throwable);
                            sending = false;
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
        }

        return false;
    }


    public final boolean isSending() {
        return sending;
    }


}
