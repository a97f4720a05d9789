/*
 * A TextureView that reopens camera 0 through the shared CameraManager once its surface becomes
 * available, then notifies the registered CameraOpenListener. This view does not start the
 * preview. It only opens the camera and stores the surface in surfaceTexture, which
 * getCurrentSurfaceTexture returns.
 */
package com.here.chat.ui.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import com.here.chat.R;
import com.here.chat.util.ToastUtil;
import com.daltavia.utils.DaltaviaLog;

public class CameraTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public SurfaceTexture surfaceTexture;
    public CameraManager.CameraOpenListener openListener;
    private Context context;

    public CameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setAlpha(1.0f);
        setSurfaceTextureListener(this);
    }

    public final void setOpenListener(
            @SuppressWarnings("ParameterHidesMemberVariable") CameraManager.CameraOpenListener openListener) {
        this.openListener = openListener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

        // Called by TextureView, through the listener registered in the constructor, when the
        // surface is ready.
        DaltaviaLog.info("CameraTextureView", "onSurfaceTextureAvailable...");

        this.surfaceTexture = surfaceTexture;

        final CameraManager cameraManager = CameraManager.getInstance();

        // The listener is captured now, so one set after this callback will not hear about this
        // open. The task is queued on CameraManager.executor, so it runs after any pending
        // openCamera task and never alongside one.
        final CameraManager.CameraOpenListener listener = openListener;
        // Reopen the back camera on the camera worker thread
        CameraManager.executor.execute(new Runnable() {
            @Override
            public final void run() {

                try {
                    cameraManager.stopCamera();
                } catch (Exception e) {
                    DaltaviaLog.logException("CameraManager", e);
                }

                try {
                    DaltaviaLog.info("CameraManager", "doOpenCamera.ene.");
                    // Resetting to 0 makes the next openCamera switch step from camera 0 to camera
                    // 1.
                    cameraManager.cameraId = 0;
                    cameraManager.camera = Camera.open(cameraManager.cameraId);

                    if (listener != null) {
                        // onOpened is called on the executor thread, not the main thread.
                        listener.onOpened();
                    }

                } catch (Exception e) {

                    // The failure toast is posted to the main looper because this block runs on
                    // the executor thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            ToastUtil.showStringRes(R.string.camera_forbiden);
                        }
                    });

                    DaltaviaLog.logException("CameraManager", e);
                }
            }
        });

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

        DaltaviaLog.info("CameraTextureView", "onSurfaceTextureDestroyed...");
        this.surfaceTexture = surfaceTexture;

        // Returning true lets TextureView release the SurfaceTexture itself. The camera is not
        // stopped here.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        DaltaviaLog.info("CameraTextureView", "onSurfaceTextureSizeChanged...");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public final SurfaceTexture getCurrentSurfaceTexture() {
        return surfaceTexture;
    }
}
