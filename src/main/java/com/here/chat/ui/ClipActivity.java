/*
 * Lets the user crop the photo named by the "path" extra and returns the cropped file's path to
 * the caller. initContent decodes the image at a size scaled to the screen and hands it to
 * ClipImageLayout. Tapping the clip button renders the zoom view off the main thread, cuts a
 * square from it, writes it as a JPEG under cacheDir, sets the result and finishes back on the
 * main thread. Each clip tap also records a stat event with the loaded bitmap's size.
 */
package com.here.chat.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.here.chat.R;
import com.here.chat.stat.StatConstants;
import com.here.chat.stat.StatSdk;
import com.here.chat.util.BitmapUtils2;
import com.here.chat.view.ClipImageLayout;
import com.here.chat.view.ClipZoomImageView;
import com.daltavia.utils.DaltaviaLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

public class ClipActivity extends BaseActivity implements View.OnClickListener {

    static String TAG = ClipActivity.class.getSimpleName();

    ClipImageLayout clipImageLayout;

    /**
     * Cropped files go here on external storage; initContent creates the folder once the image has
     * loaded.
     */
    private String cacheDir = Environment.getExternalStorageDirectory() + "/ClipHeadPhoto/cache";

    private String imagePath;

    private int bitmapWidth, bitmapHeight;

    @Override
    public void initContent(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_clip);
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imagePath = getIntent().getStringExtra("path");


        // With a missing path or file the screen stays open with no image and no click listeners,
        // so both the clip and back views do nothing.
        if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
            Toast.makeText(this, getString(R.string.loadbitmap_failed), Toast.LENGTH_SHORT).show();

            return;
        }

        // The target size is the screen width less 60dp on each side, used as both width and
        // height. At density 3.0, 60dp is 180 px, so a 1080 px wide screen gives 1080 - 360 = 720.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60, getResources().getDisplayMetrics());
        int width = this.getWindowManager().getDefaultDisplay().getWidth() - padding * 2;
        Bitmap bitmap = BitmapUtils2.decodeSampledBitmap(imagePath, width, width);

        if (bitmap == null) {
            Toast.makeText(this, getString(R.string.loadbitmap_failed), Toast.LENGTH_SHORT).show();

            return;
        }
        clipImageLayout = findViewById(R.id.id_clipImageLayout);
        clipImageLayout.setBitmap(bitmap);

        // Kept only for the stat event recorded on clip.
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        findViewById(R.id.id_action_clip).setOnClickListener(this);
        findViewById(R.id.icon_back).setOnClickListener(this);
        // 创建文件夹
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_action_clip:

                // The save runs asynchronously, so the stat call below is made right after the
                // tap, before the file is written.
                Observable
                        .create(new ObservableOnSubscribe<Integer>() {
                            @Override
                            public void subscribe(ObservableEmitter<Integer> e) throws Exception {
                                // 截取裁剪框内的图像
                                ClipZoomImageView zoomImageView = clipImageLayout.zoomImageView;
                                // Drawing the view into a bitmap of its own size captures the
                                // image as the user has zoomed and panned it.
                                Bitmap screenshot = Bitmap.createBitmap(zoomImageView.getWidth(),
                                        zoomImageView.getHeight(), Bitmap.Config.ARGB_8888);
                                zoomImageView.draw(new Canvas(screenshot));
                                // The crop starts at the padding offsets and is square, with a
                                // side of getWidth() minus twice horizontalPadding. A 1080 px wide
                                // view with 180 px padding gives a 720 x 720 crop at (180,
                                // verticalPadding).
                                Bitmap bitmap = ClipZoomImageView.processClippedBitmap(Bitmap.createBitmap(screenshot,
                                        zoomImageView.horizontalPadding, zoomImageView.verticalPadding,
                                        zoomImageView.getWidth() - zoomImageView.horizontalPadding * 2,
                                        zoomImageView.getWidth() - zoomImageView.horizontalPadding * 2));
                                // Files are named by the current time in milliseconds, so each
                                // clip writes a new file.
                                String path = cacheDir + "/" + System.currentTimeMillis() + ".jpg";
                                if (Environment
                                        .getExternalStorageState()
                                        .equals(Environment.MEDIA_MOUNTED)) {
                                    File file = new File(path);
                                    FileOutputStream out = null;
                                    try {
                                        out = new FileOutputStream(file);
                                        // Saved as a quality-100 JPEG. The stream is flushed only
                                        // when compress reports success.
                                        if (bitmap != null
                                                && bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                                out)) {
                                            out.flush();
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    } finally {
                                        try {
                                            out.close();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                                // setResult comes before finish so that the caller receives the
                                // path.
                                Intent intent = new Intent();
                                intent.putExtra("path", path);
                                setResult(RESULT_OK, intent);
                                // Emitting an item makes the first consumer finish the activity on
                                // the main thread. An exception goes to the error consumer, which
                                // only logs it and leaves the activity open.
                                e.onNext(1);
                                e.onComplete();
                            }
                        }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object val) throws Exception {
                                finish();
                            }
                        }, new Consumer() {
                            @Override
                            public void accept(Object throwable) throws Exception {
                                DaltaviaLog.logException(TAG, (Throwable) throwable);
                            }
                        });


                // 记录头像上传
                StatSdk.trackPageEventWithContent(StatConstants.Pages.CONFIRM_USER_HEAD, StatConstants.ConfirmUserHead.SUBMIT_APPLICATIONS, "WIDTH = " + bitmapWidth + " | HEIGHT = " + bitmapHeight);


                break;

            // Back finishes without calling setResult here.
            case R.id.icon_back:
                finish();
                break;
        }
    }


}
